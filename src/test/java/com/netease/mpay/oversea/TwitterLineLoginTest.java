/*
 * Runs the same five scenarios once for each of the Twitter, LINE and LINE Game channels, driving
 * the public API through SdkHarness and checking both the callback's events and the harness
 * server's state. Each parameter row gives the channel name, the public login type, the channel
 * user id its sign-in yields and the launch type of its screen. nextSignIn must run before the API
 * call it should affect, because it sets a static outcome that the channel's next sign-in reads.
 * runUntil pumps the harness and also answers the LINE screen's outgoing request, so every wait in
 * these tests goes through it.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.linecorp.lgcorelite.LGCoreLiteAPI;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

/** Twitter, LINE and LINE Game login, bind and a cancelled sign-in, from MpayOverseaApi on the stand-ins. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TwitterLineLoginTest {
    /**
     * The name pattern "{0}" labels each run with the channel string, so a failing run reads like
     * channelLogin...[line].
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> channels() {
        // Each row must follow the constructor's order (channel, type, channelUserId, launchType).
        // The id must be the one that channel's sign-in returns, because assertions look up
        // boundAccounts under type + ":" + channelUserId.
        return Arrays.asList(new Object[][]{{"twitter", User.LOGIN_TYPE_TWITTER, "10001", 13},
                {"line", User.LOGIN_TYPE_LINE, "U10001", 21}, {"line_game", User.LOGIN_TYPE_LINE_GAME, "u10001", 22}});
    }

    private final String channel;
    private final int type;
    private final String channelUserId;
    private final int launchType;
    /**
     * JUnit builds a new instance for each test, so each test gets its own harness, and stop
     * releases it afterwards.
     */
    private final SdkHarness sdk = new SdkHarness();

    public TwitterLineLoginTest(String channel, int type, String channelUserId, int launchType) {
        this.channel = channel;
        this.type = type;
        this.channelUserId = channelUserId;
        this.launchType = launchType;
    }

    @After
    public void stop() {
        sdk.stop();
    }

    // The channel's sign-in stand-in ends its next sign-in this way (null: it completes)
    private void nextSignIn(String outcome) {
        // Only the tested channel gets the outcome. The other two are set to null, so a value left
        // in these static fields by an earlier run cannot end their sign-in.
        TwitterAuthClient.nextOutcome = "twitter".equals(channel) ? outcome : null;
        LineLoginApi.nextOutcome = "line".equals(channel) ? outcome : null;
        LGCoreLiteAPI.nextOutcome = "line_game".equals(channel) ? outcome : null;
    }

    // Runs until done; delivers the LINE screen's answer (request 91) as Android would
    private void runUntil(Callable<Boolean> done) throws Exception {
        // The lambda runs on every poll, so a LINE request started at any point during the wait is
        // answered.
        sdk.runUntil(() -> {
            Activity screen = sdk.lastScreen(MpayActivity.class);
            // The intent is peeked, not consumed, so an intent that names a component (an SDK
            // screen) stays queued. Only an intent without a component is treated as the LINE
            // request.
            Intent line = screen == null ? null : shadowOf(screen).peekNextStartedActivity();
            if (line != null && line.getComponent() == null) {
                // The intent is taken off the queue before its result is delivered, so the next
                // poll does not answer it a second time. The same intent goes back as the result
                // data.
                shadowOf(screen).getNextStartedActivity();
                shadowOf(screen).receiveResult(line, Activity.RESULT_OK, line);
            }
            return done.call();
        });
    }

    // The positive button of the SDK alert on screen, or null
    private View alertButton() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed counts as no alert, so a dialog left over from an earlier
        // step is not clicked again.
        return dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
    }

    @Test
    public void channelLoginMakesAUserBoundToTheChannelAccount() throws Exception {
        MpayOverseaApi api = sdk.init();
        nextSignIn(null);
        api.channelLogin(type, sdk.callback);
        // The test waits for the first callback event instead of a fixed time, and last() then
        // holds the success string.
        runUntil(() -> sdk.callback.last() != null);

        User user = sdk.callback.user;
        assertEquals("success " + user.uid, sdk.callback.last());
        assertEquals(type, user.loginType);
        // The token handed to the game must equal the login_token the server stored for that uid.
        assertEquals(sdk.server.state.users.get(user.uid).getString("login_token"), user.token);
        assertEquals(user.uid, sdk.server.state.boundAccounts.get(type + ":" + channelUserId).getString("user_id"));
    }

    @Test
    public void bindAddsTheChannelToTheGuest() throws Exception {
        MpayOverseaApi api = sdk.init();
        // With Google turned off on the server, login() ends as a guest, and the bind below must
        // keep that guest's uid.
        sdk.server.channelEnabled.put("google", false);
        api.login(sdk.callback);
        runUntil(() -> sdk.callback.last() != null);
        String guest = sdk.callback.user.uid;
        sdk.later();

        // A one-element array lets the anonymous callback hand its result out, since a captured
        // local must be effectively final.
        final User[] bound = new User[1];
        nextSignIn(null);
        api.bind(type, new MpayBindCallback() {
            public void onBindSuccess(User user) {
                bound[0] = user;
            }

            // Logout and failure are forwarded to the shared callback, so they add to its events
            // and end the wait below.
            public void onUserLogout() {
                sdk.callback.onUserLogout();
            }

            public void onFailure(int errorCode, String message) {
                sdk.callback.onFailure(errorCode, message);
            }
        });
        // The wait stops on success or on any event after the guest login's single event, so a
        // failure ends it too. The events are then printed in the assertion message.
        runUntil(() -> bound[0] != null || sdk.callback.events.size() > 1);

        assertNotNull(sdk.callback.events.toString(), bound[0]);
        assertEquals(guest, bound[0].uid);
        // The bound types must be in this order: guest first, then the channel.
        assertArrayEquals(new int[]{User.LOGIN_TYPE_GUEST, type}, bound[0].boundTypes);
        assertEquals(guest, sdk.server.state.boundAccounts.get(type + ":" + channelUserId).getString("user_id"));
    }

    @Test
    public void cancelledSignInFailsWithTheLoginCancelCode() throws Exception {
        MpayOverseaApi api = sdk.init();
        nextSignIn("cancel");
        api.channelLogin(type, sdk.callback);
        // The SDK shows the error first; its button ends the login
        runUntil(() -> alertButton() != null);
        // The failure only reaches the callback after this button is pressed, so the click has to
        // come before the second wait.
        alertButton().performClick();
        runUntil(() -> sdk.callback.last() != null);

        // Only the prefix is checked; the rest of the string is the alert's message.
        assertTrue(sdk.callback.last(), sdk.callback.last().startsWith("failure " + MpayLoginCallback.ERR_LOGIN_FAILED + " "));
        // A cancelled sign-in must leave no user on the server.
        assertTrue(sdk.server.state.users.isEmpty());
    }

    @Test
    public void aStoredSessionTheServerRefusesEndsTheLogin() throws Exception {
        MpayOverseaApi api = sdk.init();
        nextSignIn(null);
        api.channelLogin(type, sdk.callback);
        runUntil(() -> sdk.callback.last() != null);
        // The first login completes normally. Only after that does the channel's login endpoint
        // start failing with code 100, so the stored session is refused. LINE Game is reached
        // under the line_v1 path rather than its channel name.
        sdk.server.failWith("/api/users/login/v2/" + ("line_game".equals(channel) ? "line_v1" : channel), 100, "Your login has expired. Please log in again.");
        sdk.later();

        // A LOGIN through the stored channel, as the SDK starts one: the stored session is tried, then one new sign-in
        HandlerArgs.CallbackRequest login = new HandlerArgs.CallbackRequest(SdkHarness.APP_ID, BaseApiRequest.Scene.LOGIN, sdk.callback);
        if ("twitter".equals(channel)) {
            TaskLauncher.runTwitterLoginTask(sdk.game, login);
        } else if ("line".equals(channel)) {
            TaskLauncher.runLineLoginTask(sdk.game, login);
        } else {
            TaskLauncher.runLineGameLoginTask(sdk.game, login);
        }
        runUntil(() -> alertButton() != null);
        alertButton().performClick();
        // Two events are expected: the earlier success and this failure.
        runUntil(() -> sdk.callback.events.size() == 2);

        // The server's message reaches the callback unchanged, under code 1002.
        assertEquals("failure 1002 Your login has expired. Please log in again.", sdk.callback.last());
    }

    @Test
    public void screenStartedWithoutARequestFinishesCancelled() {
        // The screen gets only launch_type and no request, and must finish on its own during
        // setup.
        Intent intent = new Intent(sdk.game, MpayActivity.class).putExtra("launch_type", launchType);
        Activity screen = Robolectric.buildActivity(MpayActivity.class, intent).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // A result intent is set even though the result is cancelled.
        assertNotNull(shadowOf(screen).getResultIntent());
    }
}
