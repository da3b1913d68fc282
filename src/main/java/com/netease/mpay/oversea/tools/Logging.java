/*
 * Writes SDK messages to logcat under one tag: plain and key-value lines at debug level, stack
 * traces at warn level.
 */
package com.netease.mpay.oversea.tools;

import android.util.Log;

/**
 * SDK log output under the tag "mpay".
 */
public class Logging {
    private static final String TAG = "mpay";

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String key, String value) {
        Log.d(TAG, key + ": " + value);
    }

    public static void logStackTrace(Throwable t) {
        Log.w(TAG, Log.getStackTraceString(t));
    }
}
