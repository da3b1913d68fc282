/*
 * Keeps one CachedItem under the single entry "host" of the ExtraPrefs store chosen by the
 * constructor key, with save, load and clear. load gives null when nothing is stored.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.preference.ExtraPrefs;

/**
 * The chosen login host: id = host, timestamp = expiry, payload = server list version,
 * signature = environment.
 */
public class HostProvider extends ExtraPrefs {
    private static final String KEY = "host";

    public HostProvider(Context context, String key) {
        super(context, key);
    }

    public CachedItem load() {
        byte[] bytes = readValue(KEY);
        return bytes == null ? null : CachedItem.fromBytes(bytes);
    }

    public boolean save(CachedItem item) {
        // Overwrites any earlier host item, since all three methods share the one entry.
        return writeValue(KEY, item.toBytes());
    }

    public boolean clear() {
        return removeValue(KEY);
    }
}
