/*
 * Drives the user center, the bind center and the account-switch picker through MpayOverseaApi,
 * reading the screens the harness records. screen waits until the most recently started screen
 * carries the wanted launch_type, and cells and row read a grid's laid-out children, so each check
 * follows what is on screen. Most tests start from loginAsGuest and then change the server's
 * channel switches, with the login manager reset so the next flow starts over. Server state
 * (users, boundAccounts) and the stored login (sdk.stored()) are checked after each action.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkHarness;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.AccountStore;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.standin.GoogleServer;
import com.netease.standin.UserCenterServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The user center, the bind center and the account-switch picker, from MpayOverseaApi on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest {
    private final SdkHarness sdk = new SdkHarness();
    /**
     * Both are attached to the harness server when the test is built. accounts.entrances is filled
     * in the user-center test.
     */
    private final UserCenterServer accounts = UserCenterServer.on(sdk.server);
    private final GoogleServer google = GoogleServer.on(sdk.server);

    @After
    public void stop() {
        sdk.stop();
    }

    private MpayOverseaApi loginAsGuest() throws Exception {
        // With Google off, login() completes as a guest. The wait is for exactly the first event,
        // so later tests count from one.
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 1);
        sdk.later();
        return api;
    }

    /** The screen of that launch type started last, once it is up. */
    private Activity screen(int launchType) throws Exception {
        sdk.runUntil(() -> {
            // Only the most recent screen is checked, and a screen without the extra reads -1, so
            // it never matches a real launch type.
            Activity last = sdk.screens.isEmpty() ? null : sdk.screens.get(sdk.screens.size() - 1);
            return last != null && last.getIntent().getIntExtra("launch_type", -1) == launchType;
        });
        return sdk.screens.get(sdk.screens.size() - 1);
    }

    /** The grid's cells as shown, once it has them (a frame passes for each layout). */
    private List<View> cells(Activity screen, int gridId) throws Exception {
        GridView grid = screen.findViewById(gridId);
        // Letting 20 ms pass on the main looper lets a layout frame run, so the grid has children
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        sdk.runUntil(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        List<View> cells = new ArrayList<>();
        // These are the laid-out children, that is the cells on screen, not the adapter's item
        // count.
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    /** The bind center's row of that channel, as shown. */
    private View row(Activity screen, String channel) throws Exception {
        for (View cell : cells(screen, R.id.netease_mpay_oversea__bind_channel_list)) {
            // Rows are matched by the shown channel name, so a renamed label makes row fail.
            if (channel.equals(text(cell, R.id.netease_mpay_oversea__bind_channel_name))) {
                return cell;
            }
        }
        // Failing with the channel name makes a missing row easy to spot in the report.
        throw new AssertionError("no row " + channel);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theUserCenterShowsTheUserAndItsEntriesAndOpensEach() throws Exception {
        MpayOverseaApi api = loginAsGuest();
        String uid = sdk.stored().uid;
        // The added entry has status 0, and the center still shows exactly four cells below.
        accounts.entrances.add(new JSONObject().put("key", "news").put("text", "News").put("status", 0).put("url", sdk.server.url() + "/news"));

        api.openUserCenter(sdk.callback);
        Activity center = screen(7);
        List<View> cells = cells(center, R.id.netease_mpay_oversea__user_center_entry_list);
        // The nickname fills in after the screen is up, so the test waits for "Guest" before
        // checking the other fields.
        sdk.runUntil(() -> "Guest".equals(text(center.getWindow().getDecorView(), R.id.netease_mpay_oversea__nickname)));
        assertEquals("ID: " + uid, text(center.getWindow().getDecorView(), R.id.netease_mpay_oversea__id));
        assertEquals(View.VISIBLE, center.findViewById(R.id.netease_mpay_oversea__guest_warnning).getVisibility());
        assertEquals("Switch account", text(cells.get(0), R.id.netease_mpay_oversea__user_center_entry_title));
        assertEquals("Bind account", text(cells.get(1), R.id.netease_mpay_oversea__user_center_entry_title));
        assertEquals("New game", text(cells.get(2), R.id.netease_mpay_oversea__user_center_entry_title));
        assertEquals("Help", text(cells.get(3), R.id.netease_mpay_oversea__user_center_entry_title));
        assertEquals(4, cells.size());
        View redPoint = cells.get(1).findViewById(R.id.netease_mpay_oversea__user_center_red_point);
        // The Bind cell's red point shows before the bind center has been opened.
        assertEquals(View.VISIBLE, redPoint.getVisibility());

        cells.get(0).performClick();
        // The Switch cell starts the picker, which is closed at once so the center is back in
        // front.
        screen(9).finish();
        sdk.later();
        cells.get(1).performClick();
        screen(8).finish();
        // After the bind center has been opened, the red point is gone and the stored account
        // state reports the uid as bound.
        assertEquals(View.GONE, redPoint.getVisibility());
        assertTrue(new AccountStore(sdk.game, SdkHarness.APP_ID).getState().isBound(uid));
        sdk.later();
        cells.get(3).performClick();
        WebView page = screen(15).findViewById(R.id.netease_mpay_oversea__webview);
        // Only a prefix is compared, so whatever follows /user_center/help in the URL is allowed.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(sdk.server.url() + "/user_center/help"));
        // This closes the help screen, the last one started, before the next click.
        sdk.screens.get(sdk.screens.size() - 1).finish();
        sdk.later();

        cells.get(2).performClick();
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        ((EditText) warning.findViewById(R.id.netease_mpay_oversea__alert_input)).setText(center.getString(R.string.netease_mpay_oversea__confirm_sure));
        warning.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // Starting a new game logs in again and delivers a second event with a new uid, which
        // becomes the stored one.
        sdk.runUntil(() -> sdk.callback.events.size() == 2);
        assertNotEquals(uid, sdk.stored().uid);
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
    }

    @Test
    public void theBindCenterBindsThroughTheChannelListsTheAccountAndUnbindsIt() throws Exception {
        MpayOverseaApi api = loginAsGuest();
        String uid = sdk.stored().uid;
        // The game starts again with Google on.
        sdk.server.channelEnabled.remove("google");
        // The reset drops what the manager kept from the guest login, so the bind center reads the
        // channels afresh.
        MpayLoginManager.getInstance().reset();

        api.openBindCenter(sdk.callback);
        Activity center = screen(8);
        View google = row(center, "Google");
        assertEquals(View.VISIBLE, google.findViewById(R.id.netease_mpay_oversea__bind_text).getVisibility());
        google.performClick();
        // The row is looked up again on every poll, because the grid may rebuild its cells after
        // the bind.
        sdk.runUntil(() -> View.VISIBLE == row(center, "Google").findViewById(R.id.netease_mpay_oversea__unbind_text).getVisibility());
        assertEquals("g10001", text(row(center, "Google"), R.id.netease_mpay_oversea__bind_channel_username));
        // Binding keeps the same user: the Google account g10001 now points to the guest's uid,
        // and the stored uid does not change.
        assertEquals(uid, sdk.server.state.boundAccounts.get("3/g10001").getString("user_id"));
        assertEquals(uid, sdk.stored().uid);
        assertTrue(sdk.stored().supportedChannels.contains(LoginType.GOOGLE));

        sdk.later();
        // Clicking a bound row asks for confirmation before it unbinds.
        row(center, "Google").performClick();
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        sdk.runUntil(() -> View.VISIBLE == row(center, "Google").findViewById(R.id.netease_mpay_oversea__bind_text).getVisibility());
        assertEquals(View.GONE, row(center, "Google").findViewById(R.id.netease_mpay_oversea__bind_channel_username).getVisibility());
        assertNull(sdk.server.state.boundAccounts.get("3/g10001"));
        // After the unbind the server user keeps only bound type 1, and the stored login drops
        // Google and empties extraData to "{}".
        assertEquals("[1]", sdk.server.state.users.get(uid).getJSONArray("bound_account_types").toString());
        assertFalse(sdk.stored().supportedChannels.contains(LoginType.GOOGLE));
        assertEquals("{}", sdk.stored().extraData);
    }

    @Test
    public void pickingAChannelInTheSwitchPickerLogsInAsThatChannelsUser() throws Exception {
        MpayOverseaApi api = loginAsGuest();
        String guest = sdk.stored().uid;
        sdk.server.channelEnabled.remove("google");
        MpayLoginManager.getInstance().reset();

        api.presentAccountSwitch(sdk.callback);
        Activity picker = screen(9);
        // The guest is warned first and chooses to stay on the picker.
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        ((EditText) warning.findViewById(R.id.netease_mpay_oversea__alert_input)).setText(picker.getString(R.string.netease_mpay_oversea__confirm_sure));
        warning.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // The first cell of the picker's channel list must be Google.
        View google = cells(picker, R.id.netease_mpay_oversea__login_channel_list).get(0);
        assertEquals("Google", text(google, R.id.netease_mpay_oversea__switch_channel_text));

        google.performClick();
        sdk.runUntil(() -> sdk.callback.events.size() == 2);
        // The new user's uid is read from the server's bound account, since the login creates it.
        String uid = sdk.server.state.boundAccounts.get("3/g10001").getString("user_id");
        assertNotEquals(guest, uid);
        assertEquals("success " + uid, sdk.callback.last());
        assertEquals(User.LOGIN_TYPE_GOOGLE, sdk.callback.user.loginType);
        assertEquals(uid, sdk.stored().uid);
        assertEquals(LoginType.GOOGLE, sdk.stored().channel);
        // A successful switch also finishes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theBindCenterWithNobodyLoggedInShowsThe1003Error() throws Exception {
        MpayOverseaApi api = sdk.init();
        api.openBindCenter(sdk.callback);
        // With nobody logged in, the bind request opens a screen with launch type 4, and that
        // screen shows the error.
        screen(4);
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = sdk.game.getString(R.string.netease_mpay_oversea__bind_error_required_login);
        String shown = text(dialog.getWindow().getDecorView(), R.id.netease_mpay_oversea__alert_message);
        // The shown text is the localized required-login message followed by a part that ends in
        // "-1003)".
        assertTrue(shown, shown.startsWith(message) && shown.endsWith("-1003)"));
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        sdk.runUntil(() -> sdk.callback.last() != null);
        // The callback receives code 1003 with exactly the text shown in the dialog.
        assertEquals("failure 1003 " + shown, sdk.callback.last());
    }
}
