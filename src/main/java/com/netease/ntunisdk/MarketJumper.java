package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Sends the user to the store page of a share app that is not installed.
 */
class MarketJumper {

    /**
     * Tells the user the app is missing and opens its market page; without a market app the web
     * store page is opened instead.
     */
    static void onNoAppInstalledProcess(Activity activity, String appName, String packageName) {
        // A null appName falls back to the package name in the message.
        Toast.makeText(activity, (null == appName ? packageName : appName) + " is not installed",
                Toast.LENGTH_LONG).show();
        try {
            // Without an app for market: links this throws, for example ActivityNotFoundException.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable ignored) {
            // This second start has no catch, so a failure here reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
