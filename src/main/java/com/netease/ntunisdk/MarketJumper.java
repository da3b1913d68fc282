package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Sends the user to the store page of an app a share needs when it is not installed.
 */
public class MarketJumper {
    public static void onNoAppInstalledProcess(Activity activity, String appName, String packageName) {
        Toast.makeText(activity, appName + " is not installed", Toast.LENGTH_SHORT).show();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable ignored) {
            // no market app, fall back to the web store
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
