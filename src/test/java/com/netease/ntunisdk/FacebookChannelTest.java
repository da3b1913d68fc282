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
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.SharePhotoContent;
import com.netease.neox.NativeInterface;
import com.netease.neox.NativeShadows;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.standin.StandInServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The Facebook channel's jobs, called through PluginNeoXUniSDK as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class FacebookChannelTest {
    private Activity act;
    private PluginNeoXUniSDK plugin;

    @Before
    public void startPlugin() {
        NativeShadows.reset();
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.reset();
        act = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new PluginNeoXUniSDK();
        plugin.onCreate(act, null);
    }

    @Test
    public void sharesToFacebookEndInTheDialogsAnswer() throws Exception {
        assertTrue(share("{shareChannel:108,type:'TYPE_LINK',link:'https://game.example/news',title:'News'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_IMAGE',image:'" + file("shot.png", "png") + "'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_VIDEO',videoUrl:'" + file("clip.mp4", "mp4") + "'}"));

        FacebookDialogBase.nextOutcome = "cancel";
        assertFalse(share("{shareChannel:108,type:'TYPE_LINK',link:'https://game.example/news'}"));
        // neither a bitmap nor an image: the dialog refuses the photo
        assertFalse(share("{shareChannel:108,type:'TYPE_IMAGE'}"));
    }

    @Test
    public void imageByUrlIsDownloadedThenShared() throws Exception {
        StandInServer server = StandInServer.start();
        server.answerRaw("/art/poster.png", "poster bytes");
        plugin.ntShare(plugin.newShareInfo("{shareChannel:108,type:'TYPE_IMAGE',image:'" + server.url() + "/art/poster.png'}"));
        for (int i = 0; i < 200 && shareResult() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        assertEquals(Boolean.TRUE, shareResult());
        Uri shared = ((SharePhotoContent) FacebookDialogBase.lastShown).getPhotos().get(0).getImageUrl();
        assertEquals("poster bytes", read(shared));
    }

    @Test
    public void messengerSharesFinish() throws Exception {
        plugin.ntShare(plugin.newShareInfo("{shareChannel:115,type:'TYPE_IMAGE',image:'" + file("shot.png", "png") + "'}"));
        ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
        assertEquals("com.facebook.orca", sent.intent.getPackage());
        assertEquals("png", read((Uri) sent.intent.getParcelableExtra(Intent.EXTRA_STREAM)));
        plugin.onActivityResult(act, sent.requestCode, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, shareResult());

        install("com.facebook.orca");
        assertTrue(share("{shareChannel:115,type:'TYPE_LINK',link:'https://game.example/news'}"));
        assertTrue(share("{shareChannel:115,type:'TYPE_VIDEO',videoUrl:'" + file("clip.mp4", "mp4") + "'}"));
    }

    @Test
    public void likePageOpensInTheFacebookAppAndEndsWithItsResult() {
        install("com.facebook.katana");
        plugin.ntShare(plugin.newShareInfo("{shareChannel:116,toUser:'123456',link:'https://facebook.com/game'}"));
        ShadowActivity.IntentForResult page = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(Uri.parse("fb://page/123456"), page.intent.getData());
        plugin.onActivityResult(act, page.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, shareResult());
    }

    @Test
    public void inviteAndGameRequestAreSentAsGameRequests() {
        assertTrue(share("{shareChannel:108,type:'TYPE_INVITE',title:'Join me',text:'Come and play'}"));
        assertTrue(share("{shareChannel:108,type:'TYPE_GAME_REQUEST',title:'Help',desc:'Send me a life'}"));
        assertFalse(share("{shareChannel:108,type:'TYPE_GAME_REQUEST',text:'no title'}"));
    }

    @Test
    public void queriesGiveTheSignedInUserAndFriends() throws Exception {
        plugin.ntQueryMyAccount();
        idle();
        JSONObject me = AccountInfo.obj2Json((AccountInfo) last("NativeOnQueryMyAccountFinished").get(1));
        assertEquals("fb10001", me.getString("accountId"));
        assertEquals("Stand-in User", me.getString("nickname"));
        assertEquals("http://graph.facebook.com/fb10001/picture?height=200&width=200", me.getString("icon"));

        plugin.ntQueryFriendListInGame();
        plugin.ntQueryAvailablesInvitees();
        plugin.ntQueryFriendList();
        idle();
        assertEquals("[fb10002:true]", accounts("NativeOnQueryFriendListInGameFinished"));
        assertEquals("[fb10003:false]", accounts("NativeOnQueryAvailablesInviteesFinished"));
        assertEquals("[fb10002:true, fb10003:false]", accounts("NativeOnQueryFriendListFinished"));

        GraphRequest.users.get("fb10001").remove("picture");
        plugin.ntQueryMyAccount();
        idle();
        assertEquals("", AccountInfo.obj2Json((AccountInfo) last("NativeOnQueryMyAccountFinished").get(1)).getString("icon"));
    }

    @Test
    public void rankScoreComesBackAndAchievementsAreKept() throws Exception {
        plugin.ntUpdateRank("score", 1234.9);
        idle();
        assertEquals(true, last("NativeOnUpdateRankFinished").get(1));
        plugin.ntQueryRank(new QueryRankInfo());
        idle();
        AccountInfo[] rank = (AccountInfo[]) last("NativeOnQueryRankFinished").get(1);
        assertEquals("fb10001", AccountInfo.obj2Json(rank[0]).getString("accountId"));
        assertEquals(1234, AccountInfo.obj2Json(rank[0]).getInt("rankScore"));

        plugin.ntUpdateAchievement("https://game.example/ach/first_win", 1);
        idle();
        assertEquals(true, last("NativeOnUpdateAchievement").get(1));
        assertTrue(GraphRequest.achievements.get("fb10001").contains("https://game.example/ach/first_win"));
        plugin.ntUpdateAchievement("https://game.example/ach/first_win", 0);
        idle();
        assertTrue(GraphRequest.achievements.get("fb10001").isEmpty());
    }

    @Test
    public void hasPlatformAsksForTheApps() {
        assertFalse(plugin.ntHasPlatform("facebook"));
        install("com.facebook.katana");
        assertTrue(plugin.ntHasPlatform("Facebook"));
        assertFalse(plugin.ntHasPlatform("messenger"));
    }

    @Test
    public void rtmpStreamThenClearToken() {
        assertTrue(share("{shareChannel:108,type:'TYPE_GET_RTMP',title:'Live'}"));
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), SdkMgr.getInst().getPropStr("FACEBOOK_TOKEN"));
        assertTrue(SdkMgr.getInst().getPropStr("FACEBOOK_STREAM_URL").startsWith("rtmp://"));

        assertTrue(share("{shareChannel:108,type:'TYPE_CLEAR_TOKEN'}"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertNull(SdkMgr.getInst().getPropStr("FACEBOOK_STREAM_URL"));
    }

    private boolean share(String json) {
        plugin.ntShare(plugin.newShareInfo(json));
        idle();
        return shareResult();
    }

    private Boolean shareResult() {
        List<Object> call = last("NativeOnShareFinished");
        return call == null ? null : (Boolean) call.get(2);
    }

    private List<Object> last(String name) {
        List<Object> found = null;
        synchronized (NativeInterface.CALLS) {
            for (List<Object> call : NativeInterface.CALLS) {
                if (name.equals(call.get(0))) {
                    found = call;
                }
            }
        }
        return found;
    }

    private String accounts(String name) throws Exception {
        StringBuilder out = new StringBuilder();
        for (AccountInfo info : (AccountInfo[]) last(name).get(1)) {
            JSONObject o = AccountInfo.obj2Json(info);
            out.append(out.length() == 0 ? "" : ", ").append(o.getString("accountId")).append(':').append(o.getBoolean("inGame"));
        }
        return "[" + out + "]";
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(act.getPackageManager()).installPackage(info);
    }

    private String file(String name, String content) throws Exception {
        File f = new File(act.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f.getPath();
    }

    private String read(Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
