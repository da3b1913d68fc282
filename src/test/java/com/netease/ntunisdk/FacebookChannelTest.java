/*
 * Drives Facebook sharing, account queries, rank, achievements and sign-in through the plugin as
 * the engine would, and reads the results from the NativeInterface.CALLS log of engine callbacks.
 * Each test starts a RunningClient with no current access token and reset GraphRequest data, and
 * stops it afterwards. engineGets is the common pattern: it counts the callbacks of a given name,
 * makes the call, pumps the Client until one more arrives and returns that new entry, so a step
 * never reads an earlier answer. Static outcome fields on FacebookDialogBase and LoginManager set
 * how the next dialog or sign-in ends.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.login.LoginManager;
import com.facebook.share.model.SharePhotoContent;
import com.netease.g90na.RunningClient;
import com.netease.neox.NativeInterface;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The Facebook channel's jobs from the running Client, called through the plugin as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    private RunningClient run;
    private PluginNeoXUniSDK unisdk;

    @Before
    public void start() {
        // With no token carried over, every share or query in a test starts from a signed-out
        // state.
        AccessToken.setCurrentAccessToken(null);
        // Restores GraphRequest's static data, which tests change by removing a user's picture and
        // adding achievements.
        GraphRequest.reset();
        run = RunningClient.start();
        unisdk = run.unisdk();
    }

    @After
    public void stop() {
        run.stop();
    }

    @Test
    public void sharesToFacebookEndInTheDialogsAnswer() throws Exception {
        // A link, a local image file and a local video file each end true. file() writes the given
        // text under the cache dir and returns the path.
        assertTrue(share("{shareChannel:108,type:'TYPE_LINK',link:'https://game.example/news',title:'News'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_IMAGE',image:'" + file("shot.png", "png") + "'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_VIDEO',videoUrl:'" + file("clip.mp4", "mp4") + "'}"));

        // Makes the next dialog cancel, so this link share finishes false.
        FacebookDialogBase.nextOutcome = "cancel";
        assertFalse(share("{shareChannel:108,type:'TYPE_LINK',link:'https://game.example/news'}"));
        // neither a bitmap nor an image: the dialog refuses the photo
        assertFalse(share("{shareChannel:108,type:'TYPE_IMAGE'}"));
    }

    @Test
    public void imageByUrlIsDownloadedThenShared() throws Exception {
        // The client's server serves these bytes at this path, so the shared photo's Uri can be
        // read back and compared.
        run.server.answerRaw("/art/poster.png", "poster bytes");
        assertTrue(share("{shareChannel:108,type:'TYPE_IMAGE',image:'" + run.server.url() + "/art/poster.png'}"));
        // lastShown holds the content the last dialog displayed; its first photo's image Uri must
        // read back as the served bytes.
        Uri shared = ((SharePhotoContent) FacebookDialogBase.lastShown).getPhotos().get(0).getImageUrl();
        assertEquals("poster bytes", read(shared));
    }

    @Test
    public void messengerSharesFinish() throws Exception {
        unisdk.ntShare(unisdk.newShareInfo("{shareChannel:115,type:'TYPE_IMAGE',image:'" + file("shot.png", "png") + "'}"));
        // Before com.facebook.orca is installed, an image share still starts an activity for
        // result aimed at that package, with the file as EXTRA_STREAM.
        ShadowActivity.IntentForResult sent = shadowOf(run.client).getNextStartedActivityForResult();
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals("png", read((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The finish callback comes only when that request is answered; here RESULT_OK gives a
        // true flag at index 2.
        assertTrue((Boolean) engineGets("NativeOnShareFinished",
                () -> shadowOf(run.client).callOnActivityResult(sent.requestCode, Activity.RESULT_OK, null)).get(2));

        // Once the package is installed, link and video shares also finish true.
        install("com.facebook.orca");
        assertTrue(share("{shareChannel:115,type:'TYPE_LINK',link:'https://game.example/news'}"));
        assertTrue(share("{shareChannel:115,type:'TYPE_VIDEO',videoUrl:'" + file("clip.mp4", "mp4") + "'}"));
    }

    @Test
    public void likePageOpensInTheFacebookAppAndEndsWithItsResult() throws Exception {
        install("com.facebook.katana");
        unisdk.ntShare(unisdk.newShareInfo("{shareChannel:116,toUser:'123456',link:'https://facebook.com/game'}"));
        ShadowActivity.IntentForResult page = shadowOf(run.client).getNextStartedActivityForResult();
        assertEquals(Uri.parse("fb://page/123456"), page.intent.getData());
        // A cancelled result from the page ends the share false.
        assertFalse((Boolean) engineGets("NativeOnShareFinished",
                () -> shadowOf(run.client).callOnActivityResult(page.requestCode, Activity.RESULT_CANCELED, null)).get(2));
    }

    @Test
    public void inviteAndGameRequestAreSentAsGameRequests() throws Exception {
        assertTrue(share("{shareChannel:108,type:'TYPE_INVITE',title:'Join me',text:'Come and play'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_GAME_REQUEST',title:'Help',desc:'Send me a life'}"));
        // A game request that has text but no title ends false.
        assertFalse(share("{shareChannel:108,type:'TYPE_GAME_REQUEST',text:'no title'}"));
    }

    @Test
    public void queriesGiveTheSignedInUserAndFriends() throws Exception {
        // Index 1 of the account callback is an AccountInfo, and obj2Json turns it into JSON for
        // field checks.
        JSONObject me = AccountInfo.obj2Json((AccountInfo) engineGets("NativeOnQueryMyAccountFinished", unisdk::ntQueryMyAccount).get(1));
        assertEquals("fb10001", me.getString("accountId"));
        assertEquals("Stand-in User", me.getString("nickname"));
        assertEquals("http://graph.facebook.com/fb10001/picture?height=200&width=200", me.getString("icon"));

        // The in-game list holds only fb10002, the invitees list only fb10003, and the full friend
        // list both in that order.
        assertEquals("[fb10002:true]", accounts(engineGets("NativeOnQueryFriendListInGameFinished", unisdk::ntQueryFriendListInGame)));
        assertEquals("[fb10003:false]", accounts(engineGets("NativeOnQueryAvailablesInviteesFinished", unisdk::ntQueryAvailablesInvitees)));
        assertEquals("[fb10002:true, fb10003:false]", accounts(engineGets("NativeOnQueryFriendListFinished", unisdk::ntQueryFriendList)));

        // Once the user's graph data has no picture field, the icon comes back as an empty string
        // instead of a URL.
        GraphRequest.users.get("fb10001").remove("picture");
        me = AccountInfo.obj2Json((AccountInfo) engineGets("NativeOnQueryMyAccountFinished", unisdk::ntQueryMyAccount).get(1));
        assertEquals("", me.getString("icon"));
    }

    @Test
    public void rankScoreComesBackAndAchievementsAreKept() throws Exception {
        // The score 1234.9 comes back from the rank query as 1234, with the fraction dropped.
        assertEquals(true, engineGets("NativeOnUpdateRankFinished", () -> unisdk.ntUpdateRank("score", 1234.9)).get(1));
        AccountInfo[] rank = (AccountInfo[]) engineGets("NativeOnQueryRankFinished", () -> unisdk.ntQueryRank(new QueryRankInfo())).get(1);
        assertEquals("fb10001", AccountInfo.obj2Json(rank[0]).getString("accountId"));
        assertEquals(1234, AccountInfo.obj2Json(rank[0]).getInt("rankScore"));

        String achievement = "https://game.example/ach/first_win";
        // Value 1 adds the achievement URL to the signed-in user's set. Value 0 below removes it,
        // so the set ends empty.
        assertEquals(true, engineGets("NativeOnUpdateAchievement", () -> unisdk.ntUpdateAchievement(achievement, 1)).get(1));
        assertTrue(GraphRequest.achievements.get("fb10001").contains(achievement));
        engineGets("NativeOnUpdateAchievement", () -> unisdk.ntUpdateAchievement(achievement, 0));
        assertTrue(GraphRequest.achievements.get("fb10001").isEmpty());
    }

    @Test
    public void aCancelledOrFailedSignInEndsTheShareOrQueryThatAskedForIt() throws Exception {
        // A cancelled sign-in ends the share it was started for with false.
        LoginManager.nextOutcome = "cancel";
        assertFalse(share("{shareChannel:108,type:'TYPE_LINK',link:'https://game.example/news'}"));
        LoginManager.nextOutcome = "error";
        // A failed sign-in ends the rank query with an empty array. Neither failure sends any
        // login callback to the engine.
        assertEquals(0, ((AccountInfo[]) engineGets("NativeOnQueryRankFinished", () -> unisdk.ntQueryRank(new QueryRankInfo())).get(1)).length);
        assertTrue(calls("NativeOnLoginDone").isEmpty());
    }

    @Test
    public void hasPlatformAsksForTheApps() {
        // Platform names match regardless of case. facebook is false until the katana package is
        // installed and Facebook is true after. messenger stays false because its package is never
        // installed.
        assertFalse(unisdk.ntHasPlatform("facebook"));
        install("com.facebook.katana");
        assertTrue(unisdk.ntHasPlatform("Facebook"));
        assertFalse(unisdk.ntHasPlatform("messenger"));
    }

    @Test
    public void rtmpStreamThenClearToken() throws Exception {
        assertTrue(share("{shareChannel:108,type:'TYPE_GET_RTMP',title:'Live'}"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), SdkMgr.getInst().getPropStr("FACEBOOK_TOKEN"));
        assertTrue(SdkMgr.getInst().getPropStr("FACEBOOK_STREAM_URL").startsWith("rtmp://"));

        assertTrue(share("{shareChannel:108,type:'TYPE_CLEAR_TOKEN'}"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(SdkMgr.getInst().getPropStr("FACEBOOK_STREAM_URL"));
    }

    private boolean share(String json) throws Exception {
        // Index 2 of NativeOnShareFinished is the success flag.
        return (Boolean) engineGets("NativeOnShareFinished", () -> unisdk.ntShare(unisdk.newShareInfo(json))).get(2);
    }

    /** Makes the engine's call and runs the Client until the engine receives the named answer to it. */
    private List<Object> engineGets(String name, Runnable engineCall) throws Exception {
        // Counting before the call lets get(before) pick the first callback made after it, even
        // when earlier callbacks have the same name.
        int before = calls(name).size();
        engineCall.run();
        // The condition takes a fresh count on every check, so the wait ends as soon as one new
        // callback is logged.
        run.runUntil(() -> calls(name).size() > before);
        return calls(name).get(before);
    }

    private static List<List<Object>> calls(String name) {
        List<List<Object>> found = new ArrayList<>();
        // Iterates a copy of the log, so entries appended during the scan cannot break the loop.
        for (List<Object> call : new ArrayList<>(NativeInterface.CALLS)) {
            if (name.equals(call.get(0))) {
                found.add(call);
            }
        }
        return found;
    }

    private static String accounts(List<Object> call) throws Exception {
        StringBuilder out = new StringBuilder();
        for (AccountInfo info : (AccountInfo[]) call.get(1)) {
            JSONObject o = AccountInfo.obj2Json(info);
            // Writes each account as id:inGame, with a comma and space between entries. Two
            // accounts give [fb10002:true, fb10003:false].
            out.append(out.length() == 0 ? "" : ", ").append(o.getString("accountId")).append(':').append(o.getBoolean("inGame"));
        }
        return "[" + out + "]";
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registering the PackageInfo with the shadow package manager makes the app appear
        // installed to later lookups.
        shadowOf(run.client.getPackageManager()).installPackage(info);
    }

    private String file(String name, String content) throws Exception {
        // The content string is the file's whole body, so reading the shared Uri back yields
        // exactly that text, for example png.
        File f = new File(run.client.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    private String read(Uri uri) throws Exception {
        // Reads the whole stream through the Client's content resolver and decodes it as UTF-8.
        try (InputStream in = run.client.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
