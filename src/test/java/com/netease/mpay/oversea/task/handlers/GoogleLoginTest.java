/*
 * Drives the Google sign-in channel of MpayOverseaApi end to end under Robolectric and checks
 * where each job lands. Every test works through an SdkHarness that holds the test server, the
 * game activity and a callback recording events as strings. Each test waits with runUntil for a
 * condition before it asserts. Two static switches, GoogleApiAvailability.status and
 * GoogleSignInApi.nextOutcome, script the Play services answers and must be put back after each
 * test. Assertions compare the callback, the stored login and the server's user, token and
 * bound-account maps.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkHarness;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.standin.GoogleServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Google channel's jobs, from MpayOverseaApi on the Play services stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {
    /**
     * JUnit builds a fresh instance per test, so each test gets its own harness; only static
     * fields can leak between tests.
     */
    private final SdkHarness sdk = new SdkHarness();

    @After
    public void stop() {
        // These statics outlive the test instance, so they are reset before the harness stops;
        // otherwise a later test would start with SERVICE_MISSING or a scripted cancel.
        GoogleApiAvailability.status = ConnectionResult.SUCCESS;
        GoogleSignInApi.nextOutcome = null;
        sdk.stop();
    }

    private JSONObject serverUser(String uid) {
        return sdk.server.state.users.get(uid);
    }

    /** The message dialog on screen, once it shows (the loading dialog is not one). */
    private Dialog messageDialog() throws Exception {
        // Requiring the alert_message view is what skips the loading dialog, which can be the
        // latest showing dialog while a request runs.
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__alert_message) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString();
    }

    /** Confirms the error dialog and returns the failure the callback got. */
    private String failureAfterDialog(String reasonStart) throws Exception {
        Dialog dialog = messageDialog();
        String reason = message(dialog);
        // The reason must start with reasonStart rather than equal it, because the dialog can
        // append detail; the unsupported test expects the status code in it.
        assertTrue(reason, reason.startsWith(reasonStart));
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // The callback is checked only after the positive button is pressed, and its message must
        // be the whole dialog text behind failure code 1002.
        sdk.runUntil(() -> sdk.callback.last() != null);
        assertEquals("failure 1002 " + reason, sdk.callback.last());
        return reason;
    }

    private void loginAsGuest(MpayOverseaApi api) throws Exception {
        // With the Google channel off on the server, the first login ends as a guest; the override
        // is removed once that single event arrives so later calls see the server's default.
        sdk.server.channelEnabled.put("google", false);
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 1);
        sdk.server.channelEnabled.remove("google");
        sdk.later();
    }

    @Test
    public void firstLoginWithGoogleEnabledGoesThroughGoogle() throws Exception {
        sdk.init().login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 1);

        // With no override the first login opens the SDK screen with launch type 11, and the
        // stored channel, the server account and the bound types all name Google.
        assertEquals(11, sdk.lastScreen(MpayActivity.class).getIntent().getIntExtra("launch_type", -1));
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(LoginType.GOOGLE, sdk.stored().channel);
        assertEquals(GoogleSignInApi.userId, serverUser(sdk.stored().uid).getString("account"));
        assertArrayEquals(new int[]{User.LOGIN_TYPE_GOOGLE}, sdk.callback.user.boundTypes);
        // The server's token map goes from access token to uid, so this ties the stored token to
        // the stored user.
        assertEquals(sdk.stored().uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void channelLoginFromAGuestAsksForTheTypedConfirmationThenLogsInWithGoogle() throws Exception {
        MpayOverseaApi api = sdk.init();
        loginAsGuest(api);
        String guest = sdk.stored().uid;

        api.channelLogin(User.LOGIN_TYPE_GOOGLE, sdk.callback);
        Dialog dialog = messageDialog();
        // The switch warning needs a typed confirmation: the confirm_sure text goes into
        // alert_input before the positive button is pressed.
        assertEquals(sdk.game.getString(R.string.netease_mpay_oversea__login_guest_switch_account_warnning), message(dialog));
        ((EditText) dialog.findViewById(R.id.netease_mpay_oversea__alert_input)).setText(sdk.game.getString(R.string.netease_mpay_oversea__confirm_sure));
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // Two events in all: the guest login and then the Google login.
        sdk.runUntil(() -> sdk.callback.events.size() == 2);

        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertNotEquals(guest, sdk.stored().uid);
        assertEquals(LoginType.GOOGLE, sdk.stored().channel);
        assertEquals(GoogleSignInApi.userId, serverUser(sdk.stored().uid).getString("account"));
    }

    @Test
    public void bindFromAGuestBindsGoogleToThatUser() throws Exception {
        MpayOverseaApi api = sdk.init();
        loginAsGuest(api);
        String guest = sdk.stored().uid;
        List<User> bound = new ArrayList<>();

        // Success is collected in a list the wait below can read; failures go to the harness
        // callback so they appear in its record, and logout is ignored.
        api.bind(User.LOGIN_TYPE_GOOGLE, new MpayBindCallback() {
            public void onBindSuccess(User user) {
                bound.add(user);
            }

            public void onUserLogout() {
            }

            public void onFailure(int errorCode, String message) {
                sdk.callback.onFailure(errorCode, message);
            }
        });
        sdk.runUntil(() -> !bound.isEmpty());

        assertEquals(guest, bound.get(0).uid);
        // Binding keeps the guest uid and adds Google after the guest type in boundTypes.
        assertArrayEquals(new int[]{User.LOGIN_TYPE_GUEST, User.LOGIN_TYPE_GOOGLE}, bound.get(0).boundTypes);
        assertEquals(guest, sdk.stored().uid);
        // The server keys bound accounts as type, a slash, and the Google user id; that record
        // must point back to the guest.
        assertEquals(guest, sdk.server.state.boundAccounts.get(GoogleServer.TYPE + "/" + GoogleSignInApi.userId).getString("user_id"));
    }

    @Test
    public void aCancelledSignInEndsInOnFailureWithTheLoginCancelCode() throws Exception {
        GoogleSignInApi.nextOutcome = "cancel";
        sdk.init().channelLogin(User.LOGIN_TYPE_GOOGLE, sdk.callback);
        // An intent with no component is an implicit one rather than one of the SDK's own screens;
        // that marks the account picker.
        sdk.runUntil(() -> shadowOf(sdk.game).peekNextStartedActivityForResult() != null
                && shadowOf(sdk.game).peekNextStartedActivityForResult().intent.getComponent() == null);

        // The account picker, started from the Google screen: the user backs out of it.
        Activity screen = sdk.lastScreen(MpayActivity.class);
        assertEquals(11, screen.getIntent().getIntExtra("launch_type", -1));
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        // The picker must be started with request code 32; RESULT_CANCELED with no data is
        // delivered back to the screen as the user backing out.
        assertEquals(32, picker.requestCode);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);

        failureAfterDialog(sdk.game.getString(R.string.netease_mpay_oversea__login_google_cancel));
        assertNull(sdk.stored());
    }

    @Test
    public void reloginWithoutPlayServicesOffersANewGuest() throws Exception {
        MpayOverseaApi api = sdk.init();
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 1);
        String google = sdk.stored().uid;
        api.logout();
        // Play services goes missing only after a Google account has been stored and logged out.
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        sdk.later();

        // The stored Google account goes the guest retry flow, which offers a new guest
        api.login(sdk.callback);
        Dialog dialog = messageDialog();
        // The dialog text ends with a newline and the new-guest prompt; accepting it makes the
        // second event a guest login under a new uid.
        assertTrue(message(dialog), message(dialog).endsWith("\n" + sdk.game.getString(R.string.netease_mpay_oversea__login_new_guest)));
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        sdk.runUntil(() -> sdk.callback.events.size() == 2);

        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertNotEquals(google, sdk.stored().uid);
        assertEquals(LoginType.GUEST, sdk.stored().channel);
    }

    @Test
    public void playServicesUnavailableShowsItsError() throws Exception {
        GoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        sdk.init().channelLogin(User.LOGIN_TYPE_GOOGLE, sdk.callback);

        String reason = failureAfterDialog(sdk.game.getString(R.string.netease_mpay_oversea__login_google_unsupported));
        // The failure text also carries the numeric SERVICE_MISSING status.
        assertTrue(reason, reason.contains(String.valueOf(ConnectionResult.SERVICE_MISSING)));
        assertNull(sdk.stored());
    }
}
