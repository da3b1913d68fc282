/*
 * Holds a single key/value pair encoded as a Codec string map, with the key under "0" and the
 * value under "1". fromBytes returns null when the bytes do not decode to a map, and it ignores
 * any other keys in the map.
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.storage.Codec;

import java.util.HashMap;

public class PairRecord {
    public String key;
    public String value;

    public static PairRecord fromBytes(byte[] bytes) {
        HashMap<String, String> values;
        try {
            Object o = Codec.decode(bytes);

            values = Codec.decodeMap((HashMap) o, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        PairRecord record = new PairRecord();
        record.key = values.remove("0");
        record.value = values.remove("1");

        return record;
    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("0", key);
        values.put("1", value);

        return Codec.encode(values);
    }
}
