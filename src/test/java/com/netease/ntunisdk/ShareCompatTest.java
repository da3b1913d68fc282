/*
 * Checks the system-share path. With USE_SHARE_COMPAT on, a share opens an ACTION_CHOOSER wrapping
 * an ACTION_SEND aimed at the channel's package, and the engine gets NativeOnShareFinished false
 * once when the player returns. Setup waits until PackageTable has a package set for channel 111
 * and starts a loopback HttpServer for image downloads; teardown stops both. A missing target
 * package opens the market page instead. The facebook_sdk and twitter login channels take their
 * shares unless SHARE_WITH_COMPAT is set.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.netease.g90na.RunningClient;
import com.netease.neox.NativeInterface;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * System share from the running Client: the game turns on USE_SHARE_COMPAT on the main instance
 * and shares through the plugin as the engine calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareCompatTest {
    /**
     * The exact callback a compat share ends with: empty strings around a false result, matched by
     * list equality.
     */
    private static final List<Object> SHARE_FALSE = Arrays.<Object>asList("NativeOnShareFinished", "", false, "");

    private final RunningClient run = RunningClient.start();
    private final PluginNeoXUniSDK plugin = run.unisdk();
    private final Activity act = run.client;
    private HttpServer images;

    @Before
    public void startGame() throws Exception {
        SdkMgr.getInst().setFeature("USE_SHARE_COMPAT", true);
        // Sharing is tested only after the package table has an entry for channel 111.
        run.runUntil(() -> PackageTable.getPackageSet(111) != null);

        // Loopback image server: /shot.png is a PNG, /page.png is not an image.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which url() reads back.
        images.createContext("/", exchange -> {
            // Any path other than /shot.png gets the HTML body, which is not an image.
            byte[] body = exchange.getRequestURI().getPath().equals("/shot.png") ? png() : "<html></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        images.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        images.stop(0);
        run.stop();
    }

    @Test
    public void textShareOpensChooserAimedAtInstalledAppAndFinishesOnResume() throws Exception {
        install("com.twitter.android");
        share("{shareChannel:111, type:'TYPE_LINK', title:'Title', text:'Come', link:'http://game.example/x'}");

        Intent send = chooserAimedAt("com.twitter.android");
        assertEquals("text/plain", send.getType());
        assertEquals("Come: http://game.example/x", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Title", send.getStringExtra(Intent.EXTRA_TITLE));
        finishesOnResume();
    }

    @Test
    public void toUserListTheEngineSetIsClearedByANullList() {
        ShareInfo info = plugin.newShareInfo("{shareChannel:111, type:'TYPE_LINK', link:'http://game.example/x'}");
        plugin.setToUserList(info, new String[]{"u1", "u2"});
        assertEquals(Arrays.asList("u1", "u2"), Arrays.asList(plugin.getToUserList(info)));
        // A null list clears the list set before rather than being ignored.
        plugin.setToUserList(info, null);
        assertNull(plugin.getToUserList(info));
    }

    @Test
    public void savedBitmapShareOpensChooserWithItsStream() throws Exception {
        install("com.twitter.android");
        // A real PNG is written to the app's external files dir and shared by its path.
        File shot = new File(act.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(png());
        }
        share("{shareChannel:111, type:'TYPE_IMAGE', image:'" + shot.getPath() + "'}");

        Intent send = chooserAimedAt("com.twitter.android");
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // No MediaStore row can be made here, so the stream comes from the app's own FileProvider.
        assertEquals("com.netease.g90na.compat.fileprovider", stream.getAuthority());
        // resolveContentProvider returns non-null, so a provider with that authority is
        // registered.
        assertNotNull(act.getPackageManager().resolveContentProvider(stream.getAuthority(), 0));
        finishesOnResume();
    }

    @Test
    public void httpImageIsDownloadedThenSharedAsStream() throws Exception {
        install("com.twitter.android");
        share("{shareChannel:111, type:'TYPE_IMAGE', image:'" + url("/shot.png") + "'}");

        Intent send = chooserAimedAt("com.twitter.android");
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The download is saved exactly once in the external files dir, under a name that starts
        // with cached_ and ends with .png.
        File[] cached = act.getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("cached_") && name.endsWith(".png"));
        assertEquals(1, cached.length);
        finishesOnResume();
    }

    @Test
    public void downloadedNonImageEndsTheShareFalse() throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does: null for a non-image
        install("com.twitter.android");
        share("{shareChannel:111, type:'TYPE_IMAGE', image:'" + url("/page.png") + "'}");

        // The false end arrives after the download, so the test pumps until it is logged, and no
        // activity has been started.
        run.runUntil(() -> NativeInterface.CALLS.contains(SHARE_FALSE));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void withoutTheAppTheMarketPageOpensAndTheShareEndsFalse() throws Exception {
        // Channel 114's package is not installed, so the share ends false at once and only the
        // market intent starts.
        share("{shareChannel:114, type:'TYPE_LINK', link:'http://game.example/x'}");

        assertTrue(NativeInterface.CALLS.contains(SHARE_FALSE));
        Intent market = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.naver.line.android", market.getDataString());
        assertNull(shadowOf(act).getNextStartedActivity());

        // A later resume does not add a second false end.
        resume();
        assertEquals(1, shareFalseCount());
    }

    @Test
    public void facebookAndTwitterChannelsGoBackToTheirOwnChannelUnlessShareWithCompat() throws Exception {
        final List<String> routed = new ArrayList<>();
        // loginSdkInstMap is private in SdkBase, so reflection reaches the main instance's map to
        // put recording channels in it.
        Field field = SdkBase.class.getDeclaredField("loginSdkInstMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, SdkBase> loginChannels = (Map<String, SdkBase>) field.get(SdkMgr.getInst());
        for (final String channel : new String[]{"facebook_sdk", "twitter"}) {
            // Each recorder overrides share to log its channel name and the share channel number
            // instead of sharing.
            loginChannels.put(channel, new SdkNGAdvert(act) {
                @Override
                public void share(ShareInfo shareInfo) {
                    routed.add(channel + ":" + shareInfo.getShareChannel());
                }
            });
        }
        // Channels 108, 115 and 116 go to facebook_sdk and 111 goes to twitter, and none of them
        // opens a chooser.
        for (int channel : new int[]{108, 115, 116, 111}) {
            share("{shareChannel:" + channel + ", type:'TYPE_LINK', link:'http://game.example/x'}");
        }
        assertEquals(Arrays.asList("facebook_sdk:108", "facebook_sdk:115", "facebook_sdk:116", "twitter:111"), routed);
        assertNull(shadowOf(act).getNextStartedActivity());

        // The game turns routing off on the main instance: the share stays with the chooser.
        SdkMgr.getInst().setPropInt("SHARE_WITH_COMPAT", 1);
        install("com.facebook.katana");
        // With routing off, channel 108 opens a chooser aimed at the installed katana package, and
        // the recorder list stays at four.
        share("{shareChannel:108, type:'TYPE_LINK', link:'http://game.example/x'}");
        assertEquals(4, routed.size());
        chooserAimedAt("com.facebook.katana");
    }

    /** The engine's share: a ShareInfo made from its JSON, handed to ntShare. */
    private void share(String json) {
        plugin.ntShare(plugin.newShareInfo(json));
    }

    private void install(String packageName) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = packageName;
        shadowOf(act.getPackageManager()).installPackage(pkg);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + images.getAddress().getPort() + path;
    }

    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4 by 4 ARGB_8888 bitmap compressed to PNG at quality 100 gives valid image bytes for
        // both the saved file and the server.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The chooser the share opened, and the ACTION_SEND it holds, pinned to the package. */
    private Intent chooserAimedAt(String packageName) throws Exception {
        // Pumps until an activity start is queued. peek leaves the start in place for get to take.
        run.runUntil(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(packageName, send.getPackage());
        return send;
    }

    /** Back in the game, the share ends (always false: the chooser gives no result), once. */
    private void finishesOnResume() {
        // The count is zero before any resume and one after two resumes, so the second resume adds
        // nothing.
        assertEquals(0, shareFalseCount());
        resume();
        resume();
        assertEquals(1, shareFalseCount());
    }

    /** The player comes back to the game from another app. */
    private void resume() {
        // Pausing before resuming follows the lifecycle of a return from another app.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(act);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(act);
    }

    private static long shareFalseCount() {
        // Counts over a copy of the log, matching whole entries against SHARE_FALSE.
        return new ArrayList<>(NativeInterface.CALLS).stream().filter(SHARE_FALSE::equals).count();
    }
}
