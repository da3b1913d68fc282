/*
 * Remembers which role data was last uploaded for a user, so that an upload of the same data can
 * be detected. setUploaded stores one record under a single fixed preference key and overwrites
 * the previous record. isUploaded reads that record back and matches both the uid and the whole
 * role map.
 */
package com.netease.mpay.oversea.storage;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.preference.ExtraPrefs;

import java.util.HashMap;

/**
 * The last role map uploaded: key = uid, value = role id, extras = the role map.
 */
public class RoleProvider extends ExtraPrefs {
    private static final String KEY = "uploaded_role";

    public RoleProvider(Context context, String key) {
        super(context, key);
    }

    public boolean isUploaded(String uid, HashMap<String, String> roleInfo) {
        byte[] bytes = readValue(KEY);
        ExtendedRecord record = bytes == null ? null : ExtendedRecord.fromBytes(bytes);
        return record != null && TextUtils.equals(record.key, uid) && record.extras.equals(roleInfo);
    }

    public boolean setUploaded(String uid, HashMap<String, String> roleInfo) {
        ExtendedRecord record = new ExtendedRecord();
        record.key = uid;
        record.value = roleInfo.get("role_id");
        record.extras = roleInfo;
        return writeValue(KEY, record.toBytes());
    }
}
