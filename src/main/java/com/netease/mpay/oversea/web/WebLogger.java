/*
 * Writes web-layer messages to logcat under their own tag: messages at debug level, stack traces
 * at warn level.
 */
package com.netease.mpay.oversea.web;

import android.util.Log;

public class WebLogger {
    private static final String TAG = "mpay_web";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void logStackTrace(Throwable e) {
        Log.w(TAG, Log.getStackTraceString(e));
    }
}
