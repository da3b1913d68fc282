/*
 * Runs the main account and payment channel through the plugin against the client's server,
 * checking what reaches both the engine's callback log and the server's state. Each instance
 * starts a RunningClient in its field initialisers and stops it after the test. login() disables
 * the google channel on the server, logs in and waits for a NativeOnLoginDone with code 0, which
 * leaves a guest account. UI flows use helpers: typedConfirmation finds the dialog with a text
 * input, confirm types the confirmation word and presses OK, and click advances two seconds of
 * main-looper time before tapping.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.LoginManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Duration;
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
        // With google disabled on the server, this login ends as a guest, which later tests check
        // by auth type name.
        run.server.channelEnabled.put("google", false);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));
    }

    @Test
    public void loginGivesTheEngineTheUserTheServerMade() throws Exception {
        login();
        // UIN is the key of the server's user record, and that record's login token and device id
        // must match SESSION and DEVICE_ID.
        String uid = unisdk.getPropStr("UIN");
        JSONObject user = run.server.state.users.get(uid);
        assertEquals(uid, user.getString("id"));
        assertEquals(user.getString("login_token"), unisdk.getPropStr("SESSION"));
        assertEquals(user.getString("device_id"), unisdk.getPropStr("DEVICE_ID"));
        assertEquals("guest", unisdk.getAuthTypeName());
        assertTrue(unisdk.hasLogin());
    }

    @Test
    public void loginTypesAutoAndByAuthChannel() throws Exception {
        // LOGIN_TYPE 1 with no earlier login ends with code 10 and sets CAN_RETRY_AUTO_LOGIN to 0.
        unisdk.setPropInt("LOGIN_TYPE", 1);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 10));
        assertEquals(0, unisdk.getPropInt("CAN_RETRY_AUTO_LOGIN", -1));

        // LOGIN_TYPE 2 logs in and leaves the auth type as guest.
        unisdk.setPropInt("LOGIN_TYPE", 2);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));
        String guest = unisdk.getPropStr("UIN");
        assertEquals("guest", unisdk.getAuthTypeName());

        // The log is cleared so the next wait sees only the coming login. The three seconds of
        // looper time let pending main-thread work run first.
        NativeInterface.CALLS.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        unisdk.setPropInt("LOGIN_TYPE", 1);
        unisdk.ntLogin();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));
        // The auto login now reuses the guest made above instead of creating a new user.
        assertEquals(guest, unisdk.getPropStr("UIN"));
    }

    @Test
    public void switchAccountLogsInAsThePickedChannelsUser() throws Exception {
        login();
        String guest = unisdk.getPropStr("UIN");
        NativeInterface.CALLS.clear();
        unisdk.ntSwitchAccount();
        // Switching account asks for the typed confirmation first, then offers the channels to
        // pick from.
        run.runUntil(() -> typedConfirmation() != null);
        confirm(typedConfirmation());
        click("Facebook");
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));

        assertNotEquals(guest, unisdk.getPropStr("UIN"));
        assertEquals("facebook", unisdk.getAuthTypeName());
        // The server names the new user's account from the channel and LoginManager's user id.
        assertEquals("Facebook-" + LoginManager.userId, run.server.state.users.get(unisdk.getPropStr("UIN")).getString("account"));
    }

    @Test
    public void userCenterStartsANewGuest() throws Exception {
        login();
        String guest = unisdk.getPropStr("UIN");
        NativeInterface.CALLS.clear();
        // The manager screen offers New game. After confirmation, it logs in as a fresh guest with
        // a different UIN.
        unisdk.ntOpenManager();
        run.runUntil(() -> find("New game") != null);
        click("New game");
        run.runUntil(() -> typedConfirmation() != null);
        confirm(typedConfirmation());
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 0));

        assertNotEquals(guest, unisdk.getPropStr("UIN"));
        assertEquals("guest", unisdk.getAuthTypeName());
    }

    @Test
    public void guestBindOfAChannelReportsTheBoundAccount() throws Exception {
        login();
        String guest = unisdk.getPropStr("UIN");
        // BIND_TYPE 1 with AUTH_CHANNEL facebook binds that channel to the current guest. The bind
        // ends with login code 13.
        unisdk.setPropInt("BIND_TYPE", 1);
        unisdk.setPropStr("AUTH_CHANNEL", "facebook");
        unisdk.ntGuestBind();
        run.runUntil(() -> RunningClient.received("NativeOnLoginDone", 13));

        // The UIN stays the same, because the bind adds a channel to the existing account.
        assertEquals(guest, unisdk.getPropStr("UIN"));
        assertEquals("2,4", unisdk.getPropStr("BOUND_TYPES"));
        assertTrue(unisdk.isBinded("facebook"));
    }

    @Test
    public void logoutReachesTheEngine() throws Exception {
        login();
        // Logout is checked without pumping the Client. The callback arrives at once, and UIN
        // becomes the empty string.
        unisdk.ntLogout();
        assertTrue(RunningClient.received("NativeOnLogoutDone", 0));
        assertFalse(unisdk.hasLogin());
        assertEquals("", unisdk.getPropStr("UIN"));
    }

    @Test
    public void checkOrderCreatesTheOrderAndReportsTheUnpaidPage() throws Exception {
        login();
        // The product is registered before the order so that the order can carry its name and
        // price to the server.
        unisdk.regProduct("gem60", "60 Gems", 0.99f, 1);
        OrderInfo order = unisdk.newOrderInfo("{\"productId\":\"gem60\",\"orderId\":\"game-order-1\",\"orderCurrency\":\"USD\"}");
        unisdk.ntCheckOrder(order);
        // The wait ends when the payment screen opens, and by then the server holds the order.
        run.runUntil(() -> run.lastScreen(MpayUserCenterActivity.class) != null);

        // Only one order exists in this test, so the first value is the one just created.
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
        // The \A delimiter makes next() return the whole response body as one token.
        JSONObject answer = new JSONObject(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals("unpaid", answer.getString("status"));
        // Sends the page's closeWindow message through the alert hook. This closes the screen and
        // leads to the order check callback.
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, url, "{\"method\":\"closeWindow\"}", jsResult()));
        run.runUntil(() -> RunningClient.last("NativeOnOrderCheckDone") != null);

        OrderInfo done = (OrderInfo) RunningClient.last("NativeOnOrderCheckDone").get(1);
        // The close of an unpaid page reports status 3 with error reason 2003.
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
        // The server keys each role by the UIN and the role id joined with a slash.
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
        // The callback count, screen count and UIN taken before the call must all be unchanged.
        assertEquals(calls, NativeInterface.CALLS.size());
        assertEquals(screens, run.screens.size());
        assertEquals(uid, unisdk.getPropStr("UIN"));
    }

    @Test
    public void exitViewShowsThePluginsDialogWhoseConfirmExits() throws Exception {
        unisdk.ntOpenExitView();
        // The plugin reports that opening the exit view failed, and then shows its own dialog.
        assertTrue(RunningClient.received("NativeOnOpenExitViewFailed"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit game", shadowOf(dialog).getTitle().toString());
        assertEquals("Do you want to exit the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing the positive button sends NativeOnExitApp to the engine and finishes the
        // activity.
        run.runUntil(() -> RunningClient.received("NativeOnExitApp"));
        assertTrue(run.client.isFinishing());
    }

    /** The typed-confirmation dialog on screen, or null. */
    private static Dialog typedConfirmation() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The input field is what marks this dialog. A dialog that is no longer showing counts as
        // none.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.netease_mpay_oversea__alert_input) != null ? dialog : null;
    }

    /** Types the confirmation word and presses OK, as the user does. */
    private void confirm(Dialog dialog) {
        ((EditText) dialog.findViewById(R.id.netease_mpay_oversea__alert_input)).setText(run.client.getString(R.string.netease_mpay_oversea__confirm_sure));
        // OK is pressed after the text is set, so the dialog sees the required word when it
        // checks.
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
    }

    /** The view showing this text on the last screen, or null. */
    private View find(String text) {
        if (run.screens.isEmpty()) {
            return null;
        }
        ArrayList<View> found = new ArrayList<>();
        // Searches only the decor view of the newest screen.
        run.screens.get(run.screens.size() - 1).getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the entry showing this text on the last screen, a moment later (the SDK drops taps within 1.5 s of start). */
    private void click(String text) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View view = find(text);
        // The view holding the text may not be clickable itself, so the loop climbs to the first
        // parent with a click listener.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The result a page's alert() waits on. */
    private static JsResult jsResult() throws Exception {
        // JsResult's constructor takes the hidden nested ResultReceiver interface. Reflection
        // reaches it, and a dynamic proxy supplies a receiver that answers every call with null.
        Class<?> receiver = Class.forName("android.webkit.JsResult$ResultReceiver");
        Object noop = Proxy.newProxyInstance(receiver.getClassLoader(), new Class<?>[]{receiver}, (proxy, method, args) -> null);
        Constructor<JsResult> constructor = JsResult.class.getDeclaredConstructor(receiver);
        return constructor.newInstance(noop);
    }
}
