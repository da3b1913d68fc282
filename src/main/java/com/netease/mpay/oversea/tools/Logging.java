package com.netease.mpay.oversea.tools;

import android.util.Log;

public class Logging {
    private static final String TAG = "mpay";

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
