package com.netease.g90na;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.neox.NativeInterface;
import com.netease.neox.NativeShadows;
import com.netease.neox.PluginNeoXUniSDK;
import com.netease.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The program as Android starts it: the stand-in server, the settings that point the SDK at it,
 * Launcher followed into Client, and the plugins up. runUntil plays Android: it runs the main
 * looper, starts each screen that gets launched and hands its result back to the screen that
 * started it.
 */
public class RunningClient {
    /**
     * A field initializer, so the server is already running when the constructor body reads its
     * url.
     */
    public final StandInServer server = StandInServer.start();
    public final Client client;
    /** Every screen started from Client (or from a screen started so far), in order. */
    public final List<Activity> screens = new ArrayList<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    // link: an intent that Android hands to Client itself (a VIEW link), or null for the launch through Launcher
    private RunningClient(Intent link) {
        // Static state outlives a single test in the same JVM, so it is cleared before this run
        // builds anything.
        NativeShadows.reset();
        MpayLoginManager.getInstance().reset();
        SdkConfig.defaultHost = server.url();
        SdkConfig.activeHost = server.url();
        Context app = RuntimeEnvironment.getApplication();
        // The engine's root under Robolectric: the app's files dir (neox_root names the device's /data/data/..)
        app.getSharedPreferences("neox_config", 0).edit().putString("NeoXRoot", app.getFilesDir().getPath()).commit();
        // Granted up front so a storage permission check passes with no dialog to answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent next = link;
        // With no link, take the real launch path: the intent Launcher starts is the one Client is
        // built with.
        if (next == null) {
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Launcher launcher = Robolectric.buildActivity(Launcher.class, launch).setup().get();
            next = shadowOf(launcher).getNextStartedActivity();
        }
        // setup() runs create, start and resume, and with them the UniSDK init. So the settings
        // above must come first, and the clock-check address must be set after this.
        client = Robolectric.buildActivity(Client.class, next).setup().get();
        // MpayLoginManager.init (in the UniSDK init) writes its built-in clock-check address.
        NetConsts.GET_NETWORK_TIME_URL = server.url() + "/version";
    }

    public static RunningClient start() {
        return new RunningClient(null);
    }

    public static RunningClient start(Intent link) {
        return new RunningClient(link);
    }

    public PluginNeoXUniSDK unisdk() {
        return (PluginNeoXUniSDK) client.getPlugin("unisdk");
    }

    /** Whether the engine received this call with these arguments. */
    public static boolean received(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        return NativeInterface.CALLS.contains(call);
    }

    /** The last call of that name the engine received, or null. */
    public static List<Object> last(String name) {
        List<Object> found = null;
        // Walks a copy so calls recorded meanwhile don't upset the loop. It scans to the end so
        // the last match wins.
        for (List<Object> call : new ArrayList<>(NativeInterface.CALLS)) {
            if (name.equals(call.get(0))) {
                found = call;
            }
        }
        return found;
    }

    /**
     * Checks done before each step, so a condition that already holds returns without running the
     * looper.
     */
    public void runUntil(Callable<Boolean> done) throws Exception {
        // Wall-clock limit of 15 s for the whole wait.
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out; the engine received " + NativeInterface.CALLS);
            }
            shadowOf(Looper.getMainLooper()).idle();
            startLaunchedScreens();
            // Gives the server and background threads time to move between looper passes.
            Thread.sleep(5);
        }
    }

    // Starts each screen launched since, and hands the result of each finished screen that was
    // started for one to its parent (the top screen still open when it started), as Android does.
    private void startLaunchedScreens() throws Exception {
        Intent intent;
        // An intent for another app's screen (no component) waits for the test to answer it
        while ((intent = shadowOf(client).peekNextStartedActivity()) != null && intent.getComponent() != null) {
            shadowOf(client).getNextStartedActivity();
            // Parent is the last screen started that is still open, or Client when every screen
            // has finished.
            Activity parent = client;
            for (Activity screen : screens) {
                if (!screen.isFinishing()) {
                    parent = screen;
                }
            }
            // A component naming a class that is not an Activity throws here.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
            screens.add(screen);
            // -1 means the screen was started without asking for a result, so it never delivers
            // one.
            int requestCode = requestCode(intent);
            if (requestCode >= 0) {
                parents.put(screen, parent);
                requestCodes.put(screen, requestCode);
            }
        }
        // Each result is delivered once, because the entry leaves parents. A screen whose parent
        // finished first keeps its entry and delivers nothing.
        for (Activity screen : screens) {
            Activity parent = parents.get(screen);
            if (screen.isFinishing() && parent != null && !parent.isFinishing()) {
                parents.remove(screen);
                shadowOf(parent).callOnActivityResult(requestCodes.get(screen), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            }
        }
    }

    // The request code the intent was started with; -1 if not for a result
    private static int requestCode(Intent intent) {
        // Matches the recorded intent by identity (==), not equals. The first match's code is
        // returned.
        List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "startedActivitiesForResults");
        for (ShadowActivity.IntentForResult s : started) {
            if (s.intent == intent) {
                return s.requestCode;
            }
        }
        return -1;
    }

    /** The last screen started of that class, or null. */
    public Activity lastScreen(Class<?> cls) {
        // Newest first, so a later screen of the class wins.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (cls.isInstance(screens.get(i))) {
                return screens.get(i);
            }
        }
        return null;
    }

    /**
     * The engine shadows are cleared at the next start, not here.
     */
    public void stop() {
        server.stop();
        MpayLoginManager.getInstance().reset();
    }
}
