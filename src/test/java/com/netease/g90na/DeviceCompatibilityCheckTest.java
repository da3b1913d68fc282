package com.netease.g90na;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceCompatibilityCheckTest {
    @Test
    public void robolectricDeviceAnswersByTheRules() {
        Context context = RuntimeEnvironment.getApplication();
        DeviceCompatibilityCheck check = DeviceCompatibilityCheck.getInstance();
        // Robolectric's device reports 0 MB of memory, under the 800 MB limit.
        assertFalse(check.isDeviceCompatible(context));

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        mi.totalMem = 2048L * 0x100000L;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
        // With enough memory the host's cores and /proc/cpuinfo decide (NEON: absent on arm64 hosts).
        assertEquals(check.getNumberOfCores() >= 2 && check.isSupportNeon(), check.isDeviceCompatible(context));
    }
}
