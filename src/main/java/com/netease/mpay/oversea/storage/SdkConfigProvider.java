/*
 * Keeps the network configuration flags as one encoded record under a fixed preference key. save
 * replaces that record, and getNetworkConfig decodes it.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.NetworkConfig;
import com.netease.mpay.oversea.storage.preference.ExtraPrefs;

/**
 * Speed test and storage permission flags.
 */
public class SdkConfigProvider extends ExtraPrefs {
    private static final String KEY = "network_config";

    public SdkConfigProvider(Context context, String key) {
        super(context, key);
    }

    /**
     * Never null: the defaults when nothing readable is stored.
     */
    public NetworkConfig getNetworkConfig() {
        byte[] bytes = readValue(KEY);
        // A record that fails to decode, so that fromBytes returns null, is treated like a missing
        // one.
        NetworkConfig config = bytes == null ? null : NetworkConfig.fromBytes(bytes);
        return config == null ? new NetworkConfig() : config;
    }

    public boolean save(NetworkConfig config) {
        return writeValue(KEY, config.toBytes());
    }
}
