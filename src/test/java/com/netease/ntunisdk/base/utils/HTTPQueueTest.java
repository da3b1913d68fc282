/*
 * Checks HTTPQueue against PatchServer's log collector: posts go out in order, each response
 * reaches the callback, and a true return keeps the item on a resend list in HTTPQ_<name> shared
 * preferences, which onNetworkConnected sends again. A queue is got by name, initialised with a
 * context and callback, posted to, then closed.
 */
package com.netease.ntunisdk.base.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.netease.standin.PatchServer;
import com.netease.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** HTTPQueue posting to the stand-in's log collector. */
@RunWith(RobolectricTestRunner.class)
public class HTTPQueueTest {
    private final StandInServer standIn = StandInServer.start();
    private final PatchServer server = PatchServer.on(standIn);

    @After
    public void stop() {
        standIn.stop();
    }

    @Test
    public void sendsInOrderAndResendsWhatTheCallbackAsksFor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> results = new ArrayList<>();
        HTTPQueue queue = HTTPQueue.getInstance("test");
        // the second result asks for a resend
        queue.init(activity, (response, transParam) -> results.add(response) && results.size() == 2);
        for (int i = 1; i <= 3; i++) {
            queue.post(server.checkUrl(), "{\"step\":\"" + i + "\"}", true, null);
        }
        waitFor(results, 3);
        // All three posts arrive before any resend.
        assertEquals(3, server.logs.size());

        // the resend list kept in prefs is picked up again
        queue.onNetworkConnected();
        waitFor(results, 4);
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < server.logs.size(); i++) {
            steps.add(server.logs.get(i).getString("step"));
        }
        // Step 2 goes out a second time after step 3, and the resend list is empty again
        // afterwards.
        assertEquals(Arrays.asList("1", "2", "3", "2"), steps);
        assertEquals("{\"suc\":1}", results.get(3));
        assertEquals("", activity.getSharedPreferences("HTTPQ_test", 0).getString("resend", ""));
        queue.close();
    }

    @Test
    public void aQueueOnTheApplicationContextHandlesTheResponse() throws Exception {
        final List<String> results = new ArrayList<>();
        HTTPQueue queue = HTTPQueue.getInstance("app");
        // !add is always false, so no response is kept for resending.
        queue.init(RuntimeEnvironment.getApplication(), (response, transParam) -> !results.add(response));
        queue.post(server.checkUrl(), "{\"step\":\"1\"}", true, null);
        waitFor(results, 1);
        assertEquals("{\"suc\":1}", results.get(0));
        // the item's saved entry is gone: only the (empty) resend list stays
        assertEquals("[resend]", RuntimeEnvironment.getApplication().getSharedPreferences("HTTPQ_app", 0).getAll().keySet().toString());
        queue.close();
    }

    /**
     * Pumps the main looper until n responses arrive or 10 s pass, then asserts the count exactly,
     * so an extra response fails too.
     */
    private static void waitFor(List<String> results, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (results.size() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(n, results.size());
    }
}
