/*
 * Drives PluginNeoXHardwarePerf for three vendors and checks whether vendor status reaches the
 * engine as a NativeOnHardWarePerfUpdated call recorded in NativeInterface.CALLS. In the oppo and
 * huawei cases the plugin is initialised, a status string is pushed through the vendor SDK class,
 * and the test looks for that exact string in the recorded call. In the vivo case initialisation
 * is expected to fail, and reporting and dispose must still run without throwing.
 */
package com.netease.g90na;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.iaware.sdk.gamesdk.IAwareGameSdk;
import com.netease.neox.NativeInterface;
import com.netease.neox.NativeShadows;
import com.netease.neox.PluginNeoXHardwarePerf;
import com.oppo.oiface.OifaceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HardwarePerfTest {
    @Test
    public void oppoStatusReachesTheEngine() {
        NativeShadows.reset();
        PluginNeoXHardwarePerf plugin = new PluginNeoXHardwarePerf();
        plugin.initialize("oppo");
        assertTrue(plugin.isInitialized());
        OifaceManager.getInstance().reportStatus("{\"temperature\":41}");
        assertTrue(NativeInterface.CALLS.toString(), NativeInterface.CALLS.contains(
                Arrays.<Object>asList("NativeOnHardWarePerfUpdated", "{\"temperature\":41}")));
        plugin.dispose();
    }

    @Test
    public void vivoWithoutServiceDisposesCleanly() {
        PluginNeoXHardwarePerf plugin = new PluginNeoXHardwarePerf();
        plugin.initialize("vivo");
        assertFalse(plugin.isInitialized());
        // With no vendor service the plugin stays uninitialised, yet updateGameInfo through the
        // manager's current instance must not throw.
        HardwarePerfMgr.getInstance().getHardwarePerfInst().updateGameInfo("{\"fps\":60}");
        plugin.dispose();
    }

    @Test
    public void huaweiOnTheRunningClientReachesTheEngine() {
        RunningClient run = RunningClient.start();
        try {
            // Uses the plugin that the running Client already registered under hardware_perf, not
            // a fresh one.
            PluginNeoXHardwarePerf plugin = (PluginNeoXHardwarePerf) run.client.getPlugin("hardware_perf");
            plugin.initialize("huawei");
            assertTrue(plugin.isInitialized());
            IAwareGameSdk.reportPhoneInfo("{\"fps\":60}");
            assertTrue(NativeInterface.CALLS.toString(), RunningClient.received("NativeOnHardWarePerfUpdated", "{\"fps\":60}"));
            plugin.dispose();
        } finally {
            run.stop();
        }
    }
}
