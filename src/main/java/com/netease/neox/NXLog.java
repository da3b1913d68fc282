/*
 * Static logging front end that forwards each message to a native method; only i takes a level,
 * which it passes through unchanged.
 */
package com.netease.neox;

public final class NXLog {
    public static void e(String message) {
        NativeLogError(message);
    }

    public static void w(String message) {
        NativeLogWarning(message);
    }

    public static void i(int level, String message) {
        NativeLog(level, message);
    }

    private static native void NativeLogError(String message);

    private static native void NativeLogWarning(String message);

    private static native void NativeLog(int level, String message);
}
