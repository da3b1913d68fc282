package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.netease.g90na.RunningClient;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.handlers.MpayUserCenterActivity;
import com.netease.neox.NativeInterface;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.ntunisdk.base.OrderInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The main channel's jobs from the running Client, called through the plugin as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainChannelTest {
    private final RunningClient run = RunningClient.start();
    private final PluginNeoXUniSDK unisdk = run.unisdk();

    @After
    public void stop() {
        run.stop();
    }

    private void login() throws Exception {
        run.server.channelEnabled.put("google", false);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));
    }

    /** The last call of that name the engine received, or null. */
    private static List<Object> last(String name) {
        List<Object> found = null;
        for (List<Object> call : new ArrayList<>(NativeInterface.CALLS)) {
            if (name.equals(call.get(0))) {
                found = call;
            }
        }
        return found;
    }

    @Test
    public void loginGivesTheEngineTheUserTheServerMade() throws Exception {
        login();
        String uid = unisdk.getPropStr("UIN");
        JSONObject user = run.server.state.users.get(uid);
        assertEquals(uid, user.getString("id"));
        assertEquals(user.getString("login_token"), unisdk.getPropStr("SESSION"));
        assertEquals(user.getString("device_id"), unisdk.getPropStr("DEVICE_ID"));
        assertEquals("guest", unisdk.getAuthTypeName());
        assertTrue(unisdk.hasLogin());
    }

    @Test
    public void logoutReachesTheEngine() throws Exception {
        login();
        unisdk.ntLogout();
        assertTrue(RunningClient.received("NativeOnLogoutDone", 0));
        assertFalse(unisdk.hasLogin());
        assertEquals("", unisdk.getPropStr("UIN"));
    }

    @Test
    public void checkOrderCreatesTheOrderAndReportsTheUnpaidPage() throws Exception {
        login();
        unisdk.regProduct("gem60", "60 Gems", 0.99f, 1);
        OrderInfo order = unisdk.newOrderInfo("{\"productId\":\"gem60\",\"orderId\":\"game-order-1\",\"orderCurrency\":\"USD\"}");
        unisdk.ntCheckOrder(order);
        run.runUntil(() -> run.lastScreen(MpayUserCenterActivity.class) != null);

        JSONObject created = run.server.state.orders.values().iterator().next();
        assertEquals("gem60", created.getString("goods_id"));
        assertEquals("60 Gems", created.getString("goods_name"));
        assertEquals("0.99", created.getString("price"));
        assertEquals("game-order-1", created.getString("game_order_id"));
        assertEquals(unisdk.getPropStr("UIN"), created.getString("user_id"));

        // The payment page is the billing side: it answers unpaid, so the page closes itself.
        WebView page = run.lastScreen(MpayUserCenterActivity.class).findViewById(R.id.netease_mpay_oversea__webview);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(run.server.url() + "/pay/" + created.getString("id"), url);
        JSONObject answer = new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals("unpaid", answer.getString("status"));
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, url, "{\"method\":\"closeWindow\"}", jsResult()));
        run.runUntil(() -> last("NativeOnOrderCheckDone") != null);

        OrderInfo done = (OrderInfo) last("NativeOnOrderCheckDone").get(1);
        assertEquals(3, done.getOrderStatus());
        assertEquals("2003", OrderInfo.obj2Json(done).getString("orderErrReason"));
    }

    @Test
    public void userInfoAfterLoginReachesTheServersRoles() throws Exception {
        login();
        unisdk.setUserInfo("USERINFO_UID", "role-7");
        unisdk.setUserInfo("USERINFO_NAME", "Aki");
        unisdk.setUserInfo("USERINFO_GRADE", "12");
        unisdk.ntUpLoadUserInfo();
        String uid = unisdk.getPropStr("UIN");
        run.runUntil(() -> run.server.state.roles.containsKey(uid + "/role-7"));

        JSONObject role = run.server.state.roles.get(uid + "/role-7");
        assertEquals("Aki", role.getString("nickname"));
        assertEquals("12", role.getString("grade"));
    }

    @Test
    public void extendFuncWithAnUnknownMethodChangesNothing() throws Exception {
        login();
        int calls = NativeInterface.CALLS.size();
        int screens = run.screens.size();
        String uid = unisdk.getPropStr("UIN");
        unisdk.ntExtendFunc("{\"methodId\":\"noSuchMethod\"}");
        run.runUntil(() -> true);
        assertEquals(calls, NativeInterface.CALLS.size());
        assertEquals(screens, run.screens.size());
        assertEquals(uid, unisdk.getPropStr("UIN"));
    }

    @Test
    public void exitViewShowsThePluginsDialogWhoseConfirmExits() throws Exception {
        unisdk.ntOpenExitView();
        assertTrue(RunningClient.received("NativeOnOpenExitViewFailed"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit game", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to exit the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.runUntil(() -> RunningClient.received("NativeOnExitApp"));
        assertTrue(run.client.isFinishing());
    }

    /** The result a page's alert() waits on. */
    private static JsResult jsResult() throws Exception {
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
        return constructor.newInstance(noop);
    }
}
