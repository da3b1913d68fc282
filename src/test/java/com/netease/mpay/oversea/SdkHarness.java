package com.netease.mpay.oversea;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * The game's side of a login-SDK run: the stand-in server, a game activity, the SDK made on it and
 * a callback that records what comes back. runUntil plays Android: it runs the main looper and
 * starts each SDK screen that gets launched, and hands each finished screen's result to its launcher.
 */
public class SdkHarness {
    /**
     * The app id also names the SDK's storage files, so every registry and provider here must use
     * the same one.
     */
    public static final String APP_ID = "g90na";

    public final StandInServer server = StandInServer.start();
    public final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    public final Recorder callback = new Recorder();
    /** Every SDK screen started so far, in order. */
    public final List<Activity> screens = new ArrayList<>();
    private final List<Activity> parents = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Set<Activity> finished = new HashSet<>();

    public SdkHarness() {
        SdkConfig.defaultHost = server.url();
        SdkConfig.activeHost = server.url();
        // The manager is a shared singleton; resetting it here and in stop keeps one test's login
        // from reaching the next.
        MpayLoginManager.getInstance().reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Init as the game does it; then points the clock check at the server. */
    public MpayOverseaApi init() {
        MpayOverseaApi api = new MpayOverseaApi(game, APP_ID, "standin", "device-uuid-1", MpayConfig.GameLanguage.EN);
        NetConsts.GET_NETWORK_TIME_URL = server.url() + "/version";
        return api;
    }

    public void stop() {
        server.stop();
        MpayLoginManager.getInstance().reset();
    }

    /** Lets 3 s of device time pass, so the same SDK action is not throttled. */
    public void later() {
        // idleFor moves the looper clock forward and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    public void runUntil(Callable<Boolean> done) throws Exception {
        // 15 s of wall-clock time; on timeout the failure lists every callback event seen.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; callback saw " + callback.events);
            }
            // Each pass runs pending main-thread work, starts any newly launched screens, then
            // delivers results of finished ones.
            shadowOf(Looper.getMainLooper()).idle();
            startLaunchedScreens();
            deliverResults();
            // The sleep lets the server and SDK worker threads move on between passes.
            Thread.sleep(5);
        }
    }

    // Each screen launched is started; the activity in front (the last screen not finishing) launched it
    private void startLaunchedScreens() throws Exception {
        Intent intent;
        // An intent for another app's screen (no component) waits for the test to answer it
        while ((intent = shadowOf(game).peekNextStartedActivity()) != null && intent.getComponent() != null) {
            shadowOf(game).getNextStartedActivity();
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ShadowActivity.IntentForResult started;
            // The for-result entry is matched to this intent by identity; if none matches, the
            // screen was started without a request and gets -1.
            do {
                started = shadowOf(game).getNextStartedActivityForResult();
            } while (started != null && started.intent != intent);
            Activity parent = game;
            // The parent is the last screen not finishing, or the game if every screen is
            // finishing.
            for (Activity s : screens) {
                if (!s.isFinishing()) {
                    parent = s;
                }
            }
            // parents, requestCodes and screens line up by index.
            parents.add(parent);
            requestCodes.add(started == null ? -1 : started.requestCode);
            screens.add(Robolectric.buildActivity(screen, intent).setup().get());
        }
    }

    // A screen that finished hands its result to the one that launched it, as onActivityResult
    private void deliverResults() {
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = screens.get(i);
            // finished.add makes each result go out once; a request code of -1 means no result is
            // wanted.
            if (screen.isFinishing() && finished.add(screen) && requestCodes.get(i) >= 0) {
                shadowOf(parents.get(i)).callOnActivityResult(requestCodes.get(i), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
        }
    }

    /** The login record the SDK has stored. */
    public LoginInfo stored() {
        return new ProviderRegistry(game, APP_ID).getLoginProvider().getLoginInfo();
    }

    /** The last screen started of that class, or null. */
    public Activity lastScreen(Class<?> cls) {
        // Searching from the end returns the most recent screen.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (cls.isInstance(screens.get(i))) {
                return screens.get(i);
            }
        }
        return null;
    }

    /** Records each result the SDK reports, as text, plus the last user. */
    public static class Recorder implements MpayLoginCallback {
        public final List<String> events = new ArrayList<>();
        public User user;

        /**
         * Tests compare these strings exactly: "success <uid>", "failure <code> <message>".
         */
        public void onLoginSuccess(User user) {
            this.user = user;
            events.add("success " + user.uid);
        }

        public void onDialogFinish(User user) {
            events.add("dialog " + (user == null ? null : user.uid));
        }

        public void onUserLogout() {
            events.add("logout");
        }

        public void onFailure(int errorCode, String message) {
            events.add("failure " + errorCode + " " + message);
        }

        public String last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }
}
