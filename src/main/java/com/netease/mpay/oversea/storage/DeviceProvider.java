/*
 * Stores one ExtendedRecord under the fixed entry "device_record" of the LoginPrefs store chosen
 * by the constructor key. It is converted to and from bytes with the record's toBytes and
 * fromBytes.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.preference.LoginPrefs;

/**
 * The device record; its key is the device id the server gave at /api/devices/init.
 */
public class DeviceProvider extends LoginPrefs {
    private static final String KEY = "device_record";

    public DeviceProvider(Context context, String key) {
        super(context, key);
    }

    public ExtendedRecord getRecord() {
        byte[] bytes = readValue(KEY);
        // Null when nothing is stored; otherwise whatever fromBytes returns for the stored bytes.
        return bytes == null ? null : ExtendedRecord.fromBytes(bytes);
    }

    public boolean saveRecord(ExtendedRecord record) {
        return writeValue(KEY, record.toBytes());
    }

    public boolean clearRecord() {
        return removeValue(KEY);
    }
}
