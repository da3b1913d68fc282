/*
 * Holds a key, a value and free-form extras, encoded as one Codec string map with the key and
 * value under "0" and "1".
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.storage.Codec;

import java.util.HashMap;

public class ExtendedRecord {
    public String key;
    public String value;
    public HashMap<String, String> extras;

    public static ExtendedRecord fromBytes(byte[] bytes) {
        HashMap<String, String> values;
        try {
            Object o = Codec.decode(bytes);
            values = Codec.decodeMap((HashMap) o, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        ExtendedRecord record = new ExtendedRecord();
        record.key = values.remove("0");
        record.value = values.remove("1");
        // Everything except the key and value is kept as extras.
        record.extras = values;

        return record;
    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("0", key);
        values.put("1", value);

        if (extras != null) {
            // Extras are added after the key and value, so an extras entry named "0" or "1"
            // replaces them in the output.
            values.putAll(extras);
        }
        return Codec.encode(values);
    }
}
