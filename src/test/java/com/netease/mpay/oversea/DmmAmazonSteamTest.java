/*
 * Tests the oversea SDK's DMM, Amazon and Steam channel login and bind, and its migrate-code
 * flows, against a local server through SdkHarness, whose callback records events as strings such
 * as "success <uid>" or "failure <code> <message>". DMM and Amazon finish without a page. Steam
 * and migrate-code load a web page in MpayUserCenterActivity, and the test plays that page by
 * fetching its URL from the server and calling the page's bridge through the WebChromeClient's
 * onJsAlert. Outcomes are checked in the callback events, the locally stored user and the server's
 * user and token state.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.handlers.MpayUserCenterActivity;
import com.netease.standin.DmmAmazonSteamServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Scanner;

/** DMM, Amazon and Steam login and bind, and the migrate-code pages, from MpayOverseaApi on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DmmAmazonSteamTest {
    /**
     * The fields are set up per test in this order: the harness and its server, then
     * DmmAmazonSteamServer attached to that server, then the initialised API.
     */
    private final SdkHarness sdk = new SdkHarness();
    private final DmmAmazonSteamServer pages = DmmAmazonSteamServer.on(sdk.server);
    private final MpayOverseaApi api = sdk.init();

    @After
    public void stop() {
        sdk.stop();
    }

    private JSONObject serverUser(String uid) {
        return sdk.server.state.users.get(uid);
    }

    private void channelLogin(int type) throws Exception {
        sdk.later();
        // The count taken before the call lets the wait end on this login's event, not on one from
        // an earlier login.
        int seen = sdk.callback.events.size();
        api.channelLogin(type, sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() > seen);
    }

    /** Presses the positive button of the dialog on screen, once it shows; returns its message. */
    private String confirmDialog() throws Exception {
        // Waits for a showing dialog that has the SDK's positive button, so a dialog that is
        // unrelated or not yet shown is never pressed; the message is read from the same dialog
        // after the click.
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__positive_button) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        return ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString();
    }

    /** The web page the SDK shows, once it has loaded a URL. */
    private WebView page() throws Exception {
        sdk.runUntil(() -> page(sdk.lastScreen(MpayUserCenterActivity.class)) != null);
        return page(sdk.lastScreen(MpayUserCenterActivity.class));
    }

    private static WebView page(Activity screen) {
        // A page counts only on an open MpayUserCenterActivity whose WebView has loaded some URL;
        // otherwise this returns null, so page() keeps waiting.
        WebView page = screen == null || screen.isFinishing() ? null : (WebView) screen.findViewById(R.id.netease_mpay_oversea__webview);
        return page == null || shadowOf(page).getLastLoadedUrl() == null ? null : page;
    }

    /** What the server answers for the page at this URL. */
    private String serve(String url) throws Exception {
        // The \A delimiter makes next() return the whole response body as one token.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Calls the page's bridge as its script would. */
    private void bridge(WebView page, JSONObject call) throws Exception {
        // JsResult's constructor takes a hidden ResultReceiver interface, so it is reached by
        // reflection and given a proxy that ignores confirm and cancel.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
        String url = shadowOf(page).getLastLoadedUrl();
        // The call JSON goes in as the alert message, and the assert requires the SDK's chrome
        // client to handle it by returning true.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, url, call.toString(), constructor.newInstance(noop)));
    }

    /** The page logs in: it hands the login the server computed for it to the SDK. */
    private void pageLogsIn(WebView page, String url) throws Exception {
        // The server's answer for the same URL becomes the data of an onUserLogin bridge call.
        bridge(page, new JSONObject().put("method", "onUserLogin").put("data", serve(url)));
    }

    @Test
    public void dmmAndAmazonChannelLoginLogInAsTheSignedInAccountsUser() throws Exception {
        channelLogin(User.LOGIN_TYPE_DMM);
        String dmmUser = sdk.stored().uid;
        assertEquals("success " + dmmUser, sdk.callback.last());
        assertEquals(LoginType.DMM, sdk.stored().channel);
        assertEquals(User.LOGIN_TYPE_DMM, sdk.callback.user.loginType);
        // Account type 6 holds the DMM account id; in the same way, type 8 below holds the Amazon
        // id.
        assertEquals("[\"dmm10001\"]", serverUser(dmmUser).getJSONObject("bound_account_ids").get("6").toString());

        channelLogin(User.LOGIN_TYPE_AMAZON);
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(LoginType.AMAZON, sdk.stored().channel);
        assertEquals("[\"amzn10001\"]", serverUser(sdk.stored().uid).getJSONObject("bound_account_ids").get("8").toString());

        // Logging in with DMM again returns the first DMM user, and the server maps the newly
        // stored token to that user.
        channelLogin(User.LOGIN_TYPE_DMM);
        assertEquals("success " + dmmUser, sdk.callback.last());
        assertEquals(dmmUser, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void steamChannelLoginGoesThroughTheSteamPage() throws Exception {
        sdk.later();
        api.channelLogin(User.LOGIN_TYPE_STEAM, sdk.callback);
        WebView page = page();
        String url = shadowOf(page).getLastLoadedUrl();
        // The Steam URL must carry this device's id, taken from the SDK's device record.
        String deviceId = new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getDeviceProvider().getRecord().key;
        assertTrue(url, url.startsWith(sdk.server.url() + "/steam/" + SdkHarness.APP_ID + "?"));
        // A login page has scene=login_bind and no bind_user_id; the bind test below expects
        // scene=api_bind with the user id and token instead.
        assertTrue(url, url.contains("device_id=" + deviceId) && url.contains("scene=login_bind") && !url.contains("bind_user_id"));

        pageLogsIn(page, url);
        sdk.runUntil(() -> sdk.callback.last() != null);
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(LoginType.STEAM, sdk.stored().channel);
        assertEquals(pages.steamUserId, serverUser(sdk.stored().uid).getString("account"));
    }

    @Test
    public void bindAddsDmmAmazonAndSteamToTheLoggedInUser() throws Exception {
        // Disables google on the server before the plain login; that login's user is the one each
        // bind must attach to.
        sdk.server.channelEnabled.put("google", false);
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.last() != null);
        String guest = sdk.stored().uid;
        SdkHarness.Recorder bound = new SdkHarness.Recorder();
        // Forwards bind callbacks to a Recorder, so a bind success is recorded as "success <uid>"
        // just like a login.
        MpayBindCallback callback = new MpayBindCallback() {
            public void onBindSuccess(User user) {
                bound.onLoginSuccess(user);
            }

            public void onUserLogout() {
                bound.onUserLogout();
            }

            public void onFailure(int errorCode, String message) {
                bound.onFailure(errorCode, message);
            }
        };

        api.bind(User.LOGIN_TYPE_DMM, callback);
        sdk.runUntil(() -> bound.events.size() == 1);
        api.bind(User.LOGIN_TYPE_AMAZON, callback);
        sdk.runUntil(() -> bound.events.size() == 2);
        api.bind(User.LOGIN_TYPE_STEAM, callback);
        WebView page = page();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.contains("scene=api_bind") && url.contains("bind_user_id=" + guest)
                && url.contains("bind_user_token=" + sdk.stored().accessToken));
        pageLogsIn(page, url);
        sdk.runUntil(() -> bound.events.size() == 3);

        assertEquals("[success " + guest + ", success " + guest + ", success " + guest + "]", bound.events.toString());
        // The user's types end as the first type 1 followed by DMM 6, Amazon 8 and Steam 7, in
        // bind order.
        assertEquals("[1,6,8,7]", serverUser(guest).getJSONArray("bound_account_types").toString());
        assertEquals(guest, sdk.stored().uid);
    }

    @Test
    public void aCancelledDmmOrAmazonSignInEndsInOnFailure() throws Exception {
        // nextOutcome makes each sign-in cancel; each flow shows a dialog that must be confirmed
        // before its failure event arrives.
        DmmOlgId.nextOutcome = "cancel";
        api.channelLogin(User.LOGIN_TYPE_DMM, sdk.callback);
        confirmDialog();
        sdk.runUntil(() -> sdk.callback.events.size() == 1);
        sdk.later();
        AuthorizationManager.nextOutcome = "cancel";
        api.channelLogin(User.LOGIN_TYPE_AMAZON, sdk.callback);
        confirmDialog();
        sdk.runUntil(() -> sdk.callback.events.size() == 2);
        // Both flows fail with code 1002 and the channel's own message, DMM's connect error and
        // Amazon's cancel text, and no user is stored.
        assertTrue(sdk.callback.events.get(0), sdk.callback.events.get(0).startsWith("failure 1002 " + sdk.game.getString(R.string.netease_mpay_oversea__login_dmm_connect_err)));
        assertTrue(sdk.callback.last(), sdk.callback.last().startsWith("failure 1002 " + sdk.game.getString(R.string.netease_mpay_oversea__login_amazon_cancel)));
        assertNull(sdk.stored());
    }

    /** generateMigrateCode for the user logged in; the page shows that user's code; closing it ends the job. */
    private String generateCode() throws Exception {
        sdk.later();
        int seen = sdk.callback.events.size();
        api.generateMigrateCode(sdk.callback);
        WebView page = page();
        String url = shadowOf(page).getLastLoadedUrl();
        // The generate page must name the logged-in user; the server's answer for it holds that
        // user_id and the code returned below.
        assertTrue(url, url.startsWith(sdk.server.url() + "/user_center/migrate_code/generate?") && url.contains("user_id=" + sdk.stored().uid));
        JSONObject shown = new JSONObject(serve(url));
        assertEquals(sdk.stored().uid, shown.getString("user_id"));
        // Closing the page through the bridge ends the job with the event "dialog null".
        bridge(page, new JSONObject().put("method", "closeWindow"));
        sdk.runUntil(() -> sdk.callback.events.size() > seen);
        assertEquals("dialog null", sdk.callback.last());
        return shown.getString("migrate_code");
    }

    @Test
    public void generateMigrateCodeShowsTheCodeOfTheLoggedInUserAndNeedsALogin() throws Exception {
        api.generateMigrateCode(sdk.callback);
        sdk.runUntil(() -> sdk.callback.last() != null);
        // Without a logged-in user the call fails at once with code 1006 and an empty message.
        assertEquals("failure 1006 ", sdk.callback.last());

        channelLogin(User.LOGIN_TYPE_DMM);
        generateCode();
    }

    @Test
    public void migrateCodeLoginLogsInAsTheUserWhoseCodeThePageWasGiven() throws Exception {
        channelLogin(User.LOGIN_TYPE_DMM);
        String codeOwner = sdk.stored().uid;
        String code = generateCode();
        // Logs in as another user, so the migrate-code login must switch the stored user back to
        // the code's owner.
        channelLogin(User.LOGIN_TYPE_AMAZON);

        sdk.later();
        api.migrateCodeLogin(sdk.callback);
        WebView page = page();
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(sdk.server.url() + "/migrate_code/" + SdkHarness.APP_ID + "?"));
        // Appending the code to the URL makes the server answer with the code owner's login.
        pageLogsIn(page, url + "&migrate_code=" + code);
        // A confirmation dialog with the inherit-login-success text must be pressed before the
        // success event arrives.
        assertEquals(sdk.game.getString(R.string.netease_mpay_oversea__inherit_login_success), confirmDialog());
        sdk.runUntil(() -> sdk.callback.last().startsWith("success " + codeOwner));

        assertEquals(codeOwner, sdk.stored().uid);
        assertEquals(LoginType.DMM, sdk.stored().channel);
        // The owner keeps the DMM channel, and the server maps the new token to the owner.
        assertEquals(codeOwner, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void migrateCodeLoginWithoutADeviceRecordNeedsALogin() throws Exception {
        channelLogin(User.LOGIN_TYPE_DMM);
        // Clears the SDK's device record; migrateCodeLogin then fails with 1006 after the earlier
        // DMM success, which makes two events.
        new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getDeviceProvider().clearRecord();
        sdk.later();
        api.migrateCodeLogin(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 2);
        assertEquals("failure 1006 ", sdk.callback.last());
    }
}
