// Stand-in for the Netease push service client: init succeeds at once and gives a device id.
package com.netease.pushclient;

import android.content.Context;

import java.util.UUID;

public class PushManager {
    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String errorMessage);
    }

    private static String devId = "";

    public static void init(Context context, PushManagerCallback callback) {
        if (devId.isEmpty()) {
            devId = UUID.randomUUID().toString();
        }
        callback.onInitSuccess();
    }

    public static void startService() {
    }

    public static void stopService() {
    }

    public static void enableSound(boolean enable) {
    }

    public static void enableVibrate(boolean enable) {
    }

    public static String getDevId() {
        return devId;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
