package com.netease.g90na;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted: a test-keys build or an su binary on a usual path.
 */
public class OutlawDeviceDetector {
    private static final String[] SU_DIRS = {
            "/system/bin", "/system/xbin", "/sbin", "/system/sd/xbin", "/system/bin/failsafe", "/data/local/xbin", "/data/local/bin", "/data/local"
    };

    public static boolean isRooted() {
        // Build.TAGS can be null, hence the check before contains().
        if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
            return true;
        for (String dir : SU_DIRS) {
            // The check only looks for a file named su; it never runs it.
            if (new File(dir, "su").exists())
                return true;
        }
        return false;
    }
}
