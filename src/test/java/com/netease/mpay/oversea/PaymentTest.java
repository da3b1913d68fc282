/*
 * Tests MpayOverseaApi.pay from end to end: the order it creates on the server, the
 * MpayUserCenterActivity screen that loads that order's page, and the JavaScript bridge on the
 * page. It also checks the result codes that pay reports for an invalid request or when there is
 * no valid login. The bridge is driven the way the page would drive it, by passing a JSON call to
 * the web chrome client's onJsAlert with a JsResult built by reflection. Every code reported
 * through the pay callback lands in results, in order.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.task.handlers.MpayUserCenterActivity;
import com.netease.standin.RoleOrderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** Payment from MpayOverseaApi.pay: the order on the stand-in server and its billing page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final SdkHarness sdk = new SdkHarness();
    /**
     * Each code the pay callback reports, in the order it arrives.
     */
    private final List<Integer> results = new ArrayList<>();

    @After
    public void stop() {
        sdk.stop();
    }

    private MpayOverseaApi loggedIn(MpayOverseaApi api) throws Exception {
        sdk.server.channelEnabled.put("google", false);
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.last() != null);
        return api;
    }

    private static PaymentRequest request() {
        // Each value set here is checked against a field of the server's order in the first test.
        return new PaymentRequest.Builder().setOrderID("game-order-1").setGoodsID("gems_100").setGoodsName("100 Gems")
                .setGoodsCount(2).setPrice(1.99f).setCurrency("USD").build();
    }

    /** Pays, then waits for the payment page; returns its web view. */
    private WebView openPaymentPage(MpayOverseaApi api) throws Exception {
        api.pay(request(), results::add);
        sdk.runUntil(() -> sdk.lastScreen(MpayUserCenterActivity.class) != null);
        Activity screen = sdk.lastScreen(MpayUserCenterActivity.class);
        // The page screen must be started with launch type 23.
        assertEquals(23, screen.getIntent().getIntExtra("launch_type", -1));
        return screen.findViewById(R.id.netease_mpay_oversea__webview);
    }

    /** The page's script calls the bridge. */
    private static void bridge(WebView page, JSONObject call) throws Exception {
        // onJsAlert must return true, which shows the bridge took the JSON text as a call.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, shadowOf(page).getLastLoadedUrl(), call.toString(), jsResult()));
    }

    @Test
    public void payCreatesTheOrderOpensItsPageAndClosingThePageReports2003() throws Exception {
        MpayOverseaApi api = loggedIn(sdk.init());
        WebView page = openPaymentPage(api);

        assertEquals(1, sdk.server.state.orders.size());
        JSONObject order = sdk.server.state.orders.values().iterator().next();
        String uid = new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getLoginProvider().getLoginInfo().uid;
        assertEquals(uid, order.getString("user_id"));
        assertEquals("game-order-1", order.getString("game_order_id"));
        assertEquals("gems_100", order.getString("goods_id"));
        assertEquals("100 Gems", order.getString("goods_name"));
        assertEquals(2, order.getInt("goods_count"));
        assertEquals(1.99, order.getDouble("price"), 1e-6);
        assertEquals("USD", order.getString("currency"));
        String url = shadowOf(page).getLastLoadedUrl();
        // The page url is the server url, then PAY_PAGE, then the order id.
        assertEquals(sdk.server.url() + RoleOrderServer.PAY_PAGE + order.getString("id"), url);

        // The billing side answers unpaid; the page closes.
        String answer = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertEquals("unpaid", new JSONObject(answer).getString("status"));
        bridge(page, new JSONObject().put("method", "closeWindow"));

        // Closing the window ends the payment with the single code 2003.
        assertEquals(Arrays.asList(2003), results);
        assertTrue(sdk.lastScreen(MpayUserCenterActivity.class).isFinishing());
    }

    @Test
    public void theBridgeOfThePaymentPageShowsAlertsAndToastsCopiesAndHandsTheTokenToTheWhitelistedHost() throws Exception {
        MpayOverseaApi api = loggedIn(sdk.init());
        WebView page = openPaymentPage(api);
        String token = new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getLoginProvider().getLoginInfo().accessToken;

        // The server's page is on a whitelisted host, so the injected bridge offers getSDKToken.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        // The injected script is checked by its text: it must define getSDKToken.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("NMOJSBridgeCommon.prototype.getSDKToken = function"));
        bridge(page, new JSONObject().put("method", "getSDKToken"));
        // The answer goes back as a javascript: url that calls setSdkToken with the stored access
        // token.
        assertEquals("javascript:NMOJSBridge.Common.setSdkToken(\"" + token + "\");", shadowOf(page).getLastLoadedUrl());

        bridge(page, new JSONObject().put("method", "saveToClipboard").put("text", "ORDER-42"));
        ClipboardManager clipboard = (ClipboardManager) sdk.game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ORDER-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // After copying, the page is told the copy worked through setCopyStatus(true).
        assertEquals("javascript:NMOJSBridgeCommon.prototype.setCopyStatus(true);", shadowOf(page).getLastLoadedUrl());

        bridge(page, new JSONObject().put("method", "toast").put("text", "Processing"));
        // The toast appears asynchronously, so the test waits for it.
        sdk.runUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Processing", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.netease_mpay_oversea__widget_alert_window_text)).getText().toString());

        bridge(page, new JSONObject().put("method", "alert").put("text", "Card declined"));
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Card declined", ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString());
        // None of these bridge calls ends the payment, so pay has reported nothing yet.
        assertTrue(results.isEmpty());
    }

    @Test
    public void payReports2001ForAnInvalidRequestAnd2004WithoutALogin() throws Exception {
        MpayOverseaApi api = sdk.init();
        // A goods count of 0 is the only difference from request(), and it gives 2001.
        api.pay(new PaymentRequest.Builder().setOrderID("game-order-1").setGoodsID("gems_100").setGoodsName("100 Gems")
                .setGoodsCount(0).setPrice(1.99f).setCurrency("USD").build(), results::add);
        api.pay(request(), results::add);
        // Both codes arrive at once, without waiting, and before any login.
        assertEquals(Arrays.asList(2001, 2004), results);

        // A login the server no longer knows is nobody logged in too.
        loggedIn(api);
        // The client still holds its login, but the server no longer knows its token.
        sdk.server.state.tokens.clear();
        api.pay(request(), results::add);
        // This case needs a round trip to the server, so the test waits for the third code.
        sdk.runUntil(() -> results.size() == 3);
        assertEquals(Arrays.asList(2001, 2004, 2004), results);
        // So is one whose device record is gone.
        new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getDeviceProvider().clearRecord();
        api.pay(request(), results::add);
        // With no device record, 2004 comes back at once.
        assertEquals(Arrays.asList(2001, 2004, 2004, 2004), results);
        // None of the refused requests created an order.
        assertTrue(sdk.server.state.orders.isEmpty());
    }

    /** The result a page's alert() waits on. */
    private static JsResult jsResult() throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        // JsResult$ResultReceiver is an interface, since a Proxy requires one; a proxy that
        // returns null for every method ignores the confirm and cancel signals.
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
        return constructor.newInstance(noop);
    }
}
