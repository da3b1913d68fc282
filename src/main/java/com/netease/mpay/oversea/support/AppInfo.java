/*
 * Lazily builds one process-wide record of the app's package name, version code, version name and
 * label from PackageManager. Only the Context passed on the first call is used.
 */
package com.netease.mpay.oversea.support;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfo {

    private static AppInfo instance;

    private String packageName;
    private String versionCode;
    private String appLabel;
    private String versionName;

    /**
     * The two lookups fail separately: a label error leaves the version data intact, while a
     * package lookup error sets all three package fields to empty strings.
     */
    private AppInfo(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            packageName = pi.packageName;
            versionCode = String.valueOf(pi.versionCode);
            // A null versionName becomes the string "null" through String.valueOf.
            versionName = String.valueOf(pi.versionName);
        } catch (Exception e) {
            packageName = "";
            versionCode = "";
            versionName = "";
        }
        try {
            // getApplicationLabel returns a CharSequence; a label that is not a String fails the
            // cast and falls back to an empty string.
            appLabel = (String) ctx.getPackageManager().getApplicationLabel(ctx.getApplicationInfo());
        } catch (Exception e) {
            appLabel = "";
        }
    }

    public static AppInfo getInstance(Context ctx) {
        synchronized (AppInfo.class) {
            if (null == instance) {
                instance = new AppInfo(ctx);
            }
        }
        return instance;
    }

    public String getAppLabel() {
        return appLabel;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }
}
