/*
 * Checks that an uncaught exception reaches the crash plugin of a running client, which calls the
 * native crash hook and posts a report through AndroidCrashHandler's network utilities with the
 * engine files and plugin params attached.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;
import com.netease.g90na.RunningClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CrashHunterTest {
    @Test
    public void crashCallsBackAndAttachesTheEngineFiles() throws Exception {
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Clearing the default handler first means the one called below is the one the client
        // installs on start; the old one is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler(null);
        RunningClient run = RunningClient.start();
        try {
            PluginCrashHunter plugin = (PluginCrashHunter) run.client.getPlugin("crashhunter");
            plugin.setParam("server", "s1");
            assertEquals("s1", plugin.getParam("server"));

            File log = File.createTempFile("engine", ".log");
            // One real temp file and one path that does not exist: only the real file is attached,
            // named after the crash identity and the file name with .other.
            NativeShadows.crashFiles = new String[]{log.getPath(), "/no/such/file.log"};
            // Calling the handler directly keeps the test thread alive.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            assertTrue(NativeInterface.CALLS.contains(Arrays.<Object>asList("NativeOnCrash")));
            MyNetworkUtils net = AndroidCrashHandler.getInstance().getNetworkUtils();
            MyPostEntity report = net.posted.get(net.posted.size() - 1);
            String id = AndroidCrashHandler.getInstance().getCrashIdentity();
            assertEquals(Arrays.asList(id + "_" + log.getName() + ".other"), Arrays.asList(report.getFiles().keySet().toArray()));
            assertEquals("s1", report.getParams().get("server"));
            assertEquals("g90na", report.getParams().get("project"));
            assertEquals("stand-in-crashhunter-key", report.getParams().get("appkey"));
        } finally {
            run.stop();
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
