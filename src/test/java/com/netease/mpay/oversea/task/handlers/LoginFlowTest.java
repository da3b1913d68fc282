/*
 * Runs MpayOverseaApi logins that pass through the SDK's own screens and checks each one against
 * the test server and the recording callback. Each test starts the API from an SdkHarness and
 * triggers a login. It then steps through the dialog, permission request or web page the SDK shows
 * before waiting for the callback event. Launch types are read from the intent extras of the SDK
 * screens the harness records. The two-page test bypasses the API and calls
 * BlockingAlertHandler.showAndWait from two threads, checking that each waiting call is released
 * only by its own page.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkHarness;
import com.netease.mpay.oversea.storage.SdkConfigProvider;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;

/** Login jobs that go through the SDK's own screens: re-login, error dialog, permission prompt, verify page. */
@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {
    private final SdkHarness sdk = new SdkHarness();

    @After
    public void stop() {
        sdk.stop();
    }

    private void loginAndWait(MpayOverseaApi api, int events) throws Exception {
        api.login(sdk.callback);
        // Waits with >= so it also returns when more events than expected have arrived.
        sdk.runUntil(() -> sdk.callback.events.size() >= events);
    }

    private static int launchType(Activity screen) {
        // Gives -1 when the screen was started without the extra.
        return screen.getIntent().getIntExtra("launch_type", -1);
    }

    /** Presses the positive button of the dialog on screen, once it shows. */
    private void confirmDialog(String message) throws Exception {
        // Waits for any showing dialog, then checks its text exactly before pressing the positive
        // button.
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString());
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
    }

    @Test
    public void logoutKeepsTheAccountAndTheNextLoginGoesTheReloginPath() throws Exception {
        // The Google channel is switched off on the server so this test never reaches Play
        // services.
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();
        loginAndWait(api, 1);
        LoginInfo first = sdk.stored();

        api.logout();
        // Logout keeps the stored uid but empties its access token.
        assertEquals(first.uid, sdk.stored().uid);
        assertTrue(TextUtils.isEmpty(sdk.stored().accessToken));

        sdk.later();
        api.login(sdk.callback);
        // A stored account with no token leads to this confirmation; after it, a launch type 12
        // screen runs and the server issues a new token for the same uid.
        confirmDialog("Load this account?");
        sdk.runUntil(() -> sdk.callback.events.size() == 2);

        assertEquals(12, launchType(sdk.lastScreen(MpayActivity.class)));
        assertEquals("success " + first.uid, sdk.callback.last());
        assertNotEquals(first.accessToken, sdk.stored().accessToken);
        assertEquals(first.uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void anErrorCodeFromTheServerShowsTheErrorDialogAndEndsInOnFailure() throws Exception {
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();
        loginAndWait(api, 1);
        // Set after the first login, so the re-login's call to this path answers 403 with the
        // message, which becomes both the dialog text and the failure string.
        sdk.server.failWith("/api/users/login/v2/sdk_token", 403, "Service under maintenance");

        sdk.later();
        api.login(sdk.callback);
        confirmDialog("Service under maintenance");
        sdk.runUntil(() -> sdk.callback.events.size() == 2);

        assertEquals(4, launchType(sdk.lastScreen(MpayActivity.class)));
        assertEquals("failure 1002 Service under maintenance", sdk.callback.last());
    }

    @Test
    public void theStoragePermissionPromptShowsOnFirstLoginAndIsRememberedOnceAnswered() throws Exception {
        // Denying the permission on the application makes the first login show the storage request
        // dialog before anything else.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();

        api.login(sdk.callback);
        confirmDialog(sdk.game.getString(R.string.netease_mpay_oversea__request_storage_permission));
        Activity prompt = sdk.lastScreen(MpayActivity.class);
        assertEquals(20, launchType(prompt));
        // The SDK screen with launch type 20 must ask for exactly this permission.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(prompt).getLastRequestedPermission().requestedPermissions[0]);
        // The system's permission screen answers through onRequestPermissionsResult.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(prompt).getNextStartedActivity().getAction());
        // The answer is fed in by hand with request code 101; even a denial lets the login finish
        // and leaves permissionGranted set in the stored network config.
        prompt.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        sdk.runUntil(() -> sdk.callback.events.size() == 1);
        assertTrue(sdk.callback.last().startsWith("success "));
        assertTrue(new SdkConfigProvider(sdk.game, SdkHarness.APP_ID).getNetworkConfig().permissionGranted);

        sdk.later();
        // The screen count is taken before the second init so only screens opened afterward are
        // checked for launch type 20.
        int screens = sdk.screens.size();
        api = sdk.init();
        // Two events in all, since the callback still holds the first login's success.
        loginAndWait(api, 2);
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        for (Activity screen : sdk.screens.subList(screens, sdk.screens.size())) {
            assertNotEquals(20, launchType(screen));
        }
    }

    @Test
    public void a4000ReplyOpensTheVerifyPage() throws Exception {
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();
        // The guest login path now answers with a verify requirement, so the login opens the
        // launch type 15 screen showing a page under /verify/.
        sdk.server.requireVerify("/api/users/login/guest");

        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.lastScreen(MpayActivity.class) != null && launchType(sdk.lastScreen(MpayActivity.class)) == 15);
        WebView page = sdk.lastScreen(MpayActivity.class).findViewById(R.id.netease_mpay_oversea__webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(sdk.server.url() + "/verify/"));

        // The page passes the check and hands its answer to the SDK as its script would.
        String answer = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        String call = new JSONObject().put("method", "onVerify").put("result", answer).toString();
        // onJsAlert must return true, meaning the SDK's chrome client took the alert as a call
        // instead of letting it show.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, url, call, jsResult()));
        sdk.runUntil(() -> sdk.callback.events.size() == 1);

        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(sdk.stored().uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void twoVerifyPagesOpenAtOnceEachAnswerTheirOwnCall() throws Exception {
        sdk.init();
        String[] answers = new String[2];
        Thread[] calls = new Thread[2];
        for (int i = 0; i < 2; i++) {
            int n = i;
            // Each call waits on its page as a 4000 reply does in BaseApiRequest
            calls[n] = new Thread(() -> {
                try {
                    // Each thread blocks inside showAndWait until its page answers; the page index
                    // is in the URL.
                    answers[n] = new BlockingAlertHandler(new ApiError("verify"), sdk.game).showAndWait(sdk.server.url() + "/verify/" + n);
                } catch (Exception e) {
                    // The error text is stored so the assertion shows it instead of losing it
                    // inside the thread.
                    answers[n] = e.toString();
                }
            });
            // Daemon threads cannot keep the test JVM alive if a call never returns.
            calls[n].setDaemon(true);
            calls[n].start();
            // Starting the next call only after this one waits and its screen is recorded fixes
            // the order, so screens index n belongs to call n.
            sdk.runUntil(() -> calls[n].getState() == Thread.State.WAITING && sdk.screens.size() == n + 1);
        }

        // The second page is answered first: only its own call returns
        verify(sdk.screens.get(1), "second");
        // Joining with a timeout turns a hung call into an assertion failure rather than a hung
        // test.
        calls[1].join(5000);
        assertEquals("second", answers[1]);
        // The first call must still be waiting after the second has returned.
        assertTrue(calls[0].isAlive());
        verify(sdk.screens.get(0), "first");
        calls[0].join(5000);
        assertEquals("first", answers[0]);
    }

    /** The verify page on the screen hands its answer to the SDK as its script would. */
    private static void verify(Activity screen, String answer) throws Exception {
        WebView page = screen.findViewById(R.id.netease_mpay_oversea__webview);
        String call = new JSONObject().put("method", "onVerify").put("result", answer).toString();
        // Uses the page's last loaded URL as the alert origin, the same shape as the single-page
        // test.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), call, jsResult()));
    }

    /** The result a page's alert() waits on. */
    private static JsResult jsResult() throws Exception {
        // The JsResult constructor takes the nested interface JsResult.ResultReceiver, reached
        // here by name; a dynamic proxy supplies a receiver whose every method does nothing and
        // returns null.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
        return constructor.newInstance(noop);
    }
}
