package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CrashHunterTest {
    @Test
    public void crashCallsBackAndAttachesTheEngineFiles() throws Exception {
        NativeShadows.reset();
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        try {
            Activity act = Robolectric.buildActivity(Activity.class).create().get();
            PluginCrashHunter plugin = new PluginCrashHunter();
            plugin.onCreate(act, null);
            plugin.setParam("server", "s1");
            assertEquals("s1", plugin.getParam("server"));
            assertEquals("unknown", plugin.getParam("project"));

            File log = File.createTempFile("engine", ".log");
            NativeShadows.crashFiles = new String[]{log.getPath(), "/no/such/file.log"};
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            assertTrue(NativeInterface.CALLS.contains(Arrays.<Object>asList("NativeOnCrash")));
            MyNetworkUtils net = AndroidCrashHandler.getInstance().getNetworkUtils();
            MyPostEntity report = net.posted.get(net.posted.size() - 1);
            String id = AndroidCrashHandler.getInstance().getCrashIdentity();
            assertEquals(Arrays.asList(id + "_" + log.getName() + ".other"), Arrays.asList(report.getFiles().keySet().toArray()));
            assertEquals("s1", report.getParams().get("server"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
