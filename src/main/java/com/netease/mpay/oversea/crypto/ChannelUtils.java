package com.netease.mpay.oversea.crypto;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

/**
 * Device id and key helpers; DeviceIdStore keeps the id once made.
 */
public class ChannelUtils {
    /**
     * The ANDROID_ID, or random hex when the device has none; never null.
     */
    public static String resolveId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // With no ANDROID_ID, every call gives a different id, so the caller has to store the
        // first one.
        if (TextUtils.isEmpty(id)) {
            id = ByteUtils.bytesToHex(ByteUtils.randomBytes(8));
        }
        return id;
    }

    public static String getUniqueId(Context context) {
        return new DeviceIdStore(context, context.getPackageName()).getDeviceId();
    }

    /**
     * A 32-char hex key for AesUtils, from the package name and the store's key.
     */
    public static String deriveKey(Context context, String key) {
        // The same package name and key always give the same key, so stored data stays readable
        // across launches.
        return ByteUtils.bytesToHex(ByteUtils.md5((context.getPackageName() + key).getBytes()));
    }
}
