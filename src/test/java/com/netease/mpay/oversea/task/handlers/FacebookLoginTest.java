/*
 * Covers Facebook login through the SDK using the Facebook sign-in class from the test classpath,
 * a FacebookServer handler on the harness server, and the harness's stored login. Each test counts
 * callback events with waitForEvents and confirms alerts with confirmDialog. refuseTheStoredToken
 * leaves a stored uid without an SDK token, which later logins take into the retry path. Static
 * LoginManager fields control how the next sign-in ends and which Facebook user it returns, so
 * stop restores them after each test.
 */
package com.netease.mpay.oversea.task.handlers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.SdkHarness;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.standin.FacebookServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Facebook channel of the login SDK on the Facebook sign-in stand-in and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    private final SdkHarness sdk = new SdkHarness();
    private final FacebookServer facebook = FacebookServer.on(sdk.server);

    @After
    public void stop() {
        sdk.stop();
        // These statics outlive the test, so they are put back to no outcome and user fb10001 for
        // the next test.
        LoginManager.nextOutcome = null;
        LoginManager.userId = "fb10001";
    }

    private LoginInfo.FacebookCredentials storedCredentials() {
        // The cast only works while the stored channel is Facebook.
        return (LoginInfo.FacebookCredentials) sdk.stored().getChannelCredentials();
    }

    private void waitForEvents(int events) throws Exception {
        // The check uses >= rather than ==, so an extra event cannot stall the wait.
        sdk.runUntil(() -> sdk.callback.events.size() >= events);
        sdk.later();
    }

    private MpayOverseaApi loginWithFacebook() throws Exception {
        MpayOverseaApi api = sdk.init();
        api.channelLogin(User.LOGIN_TYPE_FACEBOOK, sdk.callback);
        waitForEvents(1);
        return api;
    }

    /** Presses the positive button of the alert on screen once it shows, and returns its message. */
    private String confirmDialog() throws Exception {
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.netease_mpay_oversea__alert_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.netease_mpay_oversea__positive_button).performClick();
        // The message is read after the click; the view stays readable once the dialog is
        // dismissed.
        return ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString();
    }

    // The server refuses the stored SDK token, so the next login has a uid and no token: the retry variant
    private void refuseTheStoredToken(MpayOverseaApi api) throws Exception {
        // Removing the SDK token from the server's token table makes the next login refuse it.
        sdk.server.state.tokens.remove(sdk.stored().accessToken);
        api.login(sdk.callback);
        assertEquals("Your login has expired. Please log in again.", confirmDialog());
        waitForEvents(2);
        // After the refusal the stored login keeps its uid but its access token is null.
        assertEquals(null, sdk.stored().accessToken);
    }

    @Test
    public void channelLoginSignsInWithFacebookAndStoresItsCredentials() throws Exception {
        loginWithFacebook();

        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(User.LOGIN_TYPE_FACEBOOK, sdk.callback.user.loginType);
        assertEquals(LoginType.FACEBOOK, sdk.stored().channel);
        assertEquals("fb10001", storedCredentials().fbUid);
        // The stored Facebook token is the Facebook uid, then a final '.' and a suffix. Only the
        // part before the last dot is compared.
        assertEquals("fb10001", storedCredentials().fbAccessToken.substring(0, storedCredentials().fbAccessToken.lastIndexOf('.')));
        assertEquals(sdk.stored().uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
        // Bound accounts here are keyed as "4/" plus the Facebook uid.
        assertEquals(sdk.stored().uid, sdk.server.state.boundAccounts.get("4/fb10001").getString("id"));
    }

    // The SDK goes to the Facebook screen in the LOGIN scene where a guest's login turns out bound to Facebook
    // (GuestLoginHandler); channelLogin itself asks in the LOGIN_BIND scene, which always signs in anew.
    @Test
    public void aStoredFacebookLoginUsesItsCredentialsAndFallsBackToSignInWhenFacebookRefusesThem() throws Exception {
        loginWithFacebook();
        LoginInfo first = sdk.stored();
        String fbToken = storedCredentials().fbAccessToken;

        TaskLauncher.runFacebookLoginTask(sdk.game, new HandlerArgs.CallbackRequest(SdkHarness.APP_ID, BaseApiRequest.Scene.LOGIN, sdk.callback));
        waitForEvents(2);
        assertEquals("success " + first.uid, sdk.callback.last());
        assertEquals(fbToken, storedCredentials().fbAccessToken);
        // The stored Facebook token is reused, but the login still yields a new SDK token.
        assertNotEquals(first.accessToken, sdk.stored().accessToken);

        // Once its token is revoked, Facebook refuses the stored credentials. The login then signs
        // in again and ends with the same uid but a new Facebook token.
        facebook.revoke(fbToken);
        TaskLauncher.runFacebookLoginTask(sdk.game, new HandlerArgs.CallbackRequest(SdkHarness.APP_ID, BaseApiRequest.Scene.LOGIN, sdk.callback));
        waitForEvents(3);
        assertEquals("success " + first.uid, sdk.callback.last());
        assertNotEquals(fbToken, storedCredentials().fbAccessToken);
    }

    @Test
    public void bindFromAGuestBindsFacebookToTheGuest() throws Exception {
        // Google is turned off so that login() ends as a guest, whom the bind must keep.
        sdk.server.channelEnabled.put("google", false);
        MpayOverseaApi api = sdk.init();
        api.login(sdk.callback);
        waitForEvents(1);
        String guest = sdk.stored().uid;

        final User[] bound = new User[1];
        api.bind(User.LOGIN_TYPE_FACEBOOK, new MpayBindCallback() {
            public void onBindSuccess(User user) {
                bound[0] = user;
            }

            public void onUserLogout() {
            }

            public void onFailure(int errorCode, String message) {
            }
        });
        sdk.runUntil(() -> bound[0] != null);

        assertEquals(guest, bound[0].uid);
        assertArrayEquals(new int[]{User.LOGIN_TYPE_GUEST, User.LOGIN_TYPE_FACEBOOK}, bound[0].boundTypes);
        JSONObject user = sdk.server.state.users.get(guest);
        // The server lists the Facebook id first under the "4" key of bound_account_ids.
        assertEquals("fb10001", user.getJSONObject("bound_account_ids").getJSONArray("4").getString(0));
        assertEquals(guest, sdk.stored().uid);
        assertEquals("fb10001", storedCredentials().fbUid);
    }

    @Test
    public void aCancelledSignInEndsInOnFailureWithTheLoginCancelCode() throws Exception {
        MpayOverseaApi api = sdk.init();
        LoginManager.nextOutcome = "cancel";
        api.channelLogin(User.LOGIN_TYPE_FACEBOOK, sdk.callback);
        String message = confirmDialog();
        waitForEvents(1);

        assertEquals("failure 1002 " + message, sdk.callback.last());
        // The text before the first '(' must be the localized cancel string, and nothing is
        // stored.
        assertEquals(sdk.game.getString(R.string.netease_mpay_oversea__login_facebook_cancel), message.substring(0, message.indexOf('(')));
        assertEquals(null, sdk.stored());
    }

    @Test
    public void aStoredFacebookLoginWhoseTokenTheServerRefusesGoesTheRetryPath() throws Exception {
        MpayOverseaApi api = loginWithFacebook();
        LoginInfo first = sdk.stored();
        refuseTheStoredToken(api);

        api.login(sdk.callback);
        waitForEvents(3);
        Activity screen = sdk.lastScreen(MpayActivity.class);
        // The retry goes through the screen with launch type 10, and the new SDK token maps back
        // to the first uid.
        assertEquals(10, screen.getIntent().getIntExtra("launch_type", -1));
        assertEquals("success " + first.uid, sdk.callback.last());
        assertEquals(first.uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
        assertEquals("fb10001", storedCredentials().fbUid);
    }

    // The retry variant checks the uid that comes back, and hands server errors to the retry handler
    @Test
    public void theRetryPathAsksWhenAnotherUserComesBackAndShowsServerErrors() throws Exception {
        MpayOverseaApi api = loginWithFacebook();
        refuseTheStoredToken(api);

        // The override makes the Facebook login endpoint answer with 5001. Its message is shown as
        // is and reaches the callback under 1002.
        sdk.server.failWith(FacebookServer.PATH, 5001, "Facebook login is closed");
        api.login(sdk.callback);
        assertEquals("Facebook login is closed", confirmDialog());
        waitForEvents(3);
        assertEquals("failure 1002 Facebook login is closed", sdk.callback.last());

        sdk.server.clearOverrides();
        // With overrides cleared and the sign-in now returning fb10002, the uid that comes back
        // differs from the stored one, so the SDK asks first, with the account-changed text
        // formatted with "Facebook" twice.
        LoginManager.userId = "fb10002";
        api.login(sdk.callback);
        assertEquals(sdk.game.getString(R.string.netease_mpay_oversea__login_account_changed, "Facebook", "Facebook"), confirmDialog());
        waitForEvents(4);
        String other = sdk.server.state.boundAccounts.get("4/fb10002").getString("id");
        assertEquals("success " + other, sdk.callback.last());
        // After confirming, the other user becomes the stored login along with its Facebook uid.
        assertEquals(other, sdk.stored().uid);
        assertEquals("fb10002", storedCredentials().fbUid);
    }
}
