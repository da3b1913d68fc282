package com.netease.ntunisdk;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Which share apps are on the device: single packages, or a platform's package list from the
 * PackageTable that init fills.
 */
class AppPackageUtil {

    /**
     * Must run before hasPlatformInstalled, which reads the table this fills.
     */
    static void init(Context context) {
        PackageTable.init(context);
    }

    static boolean hasPackageInstalled(Context context, String packageName) {
        try {
            // Only whether the package exists matters; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True if any package listed for the platform (a lower-case name) is installed. */
    static boolean hasPlatformInstalled(Context context, String platform) {
        // A null list, like an empty one, counts as no app installed.
        List<String> packages = PackageTable.getPackageSet(platform);
        if (null != packages) {
            for (String packageName : packages) {
                if (hasPackageInstalled(context, packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
