/*
 * Stores one cached entry with an id, a payload, a signature and a time, encoded as a Codec string
 * map under keys "0" to "3". The payload can also be read back as JSON.
 */
package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.storage.Codec;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CachedItem {
    public String id;
    public String payload;
    public String signature;
    /**
     * fromBytes always replaces this, with the stored value or with the current time.
     */
    public long timestamp = 0;

    public static CachedItem fromBytes(byte[] bytes) {
        HashMap<String, String> values;
        try {
            Object o = Codec.decode(bytes);
            values = Codec.decodeMap((HashMap) o, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        CachedItem item = new CachedItem();
        item.id = values.remove("0");
        item.payload = values.remove("2");
        item.signature = values.remove("3");
        String timestamp = values.remove("1");
        // A missing, empty or non-numeric time falls back to the current time, so "abc" yields
        // System.currentTimeMillis() rather than an error.
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                item.timestamp = Long.valueOf(timestamp);
            } catch (NumberFormatException e) {
                item.timestamp = System.currentTimeMillis();
            }
        } else {
            item.timestamp = System.currentTimeMillis();
        }

        return item;
    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("0", id);
        // Stored as decimal text, e.g. 1500 becomes "1500", which fromBytes parses back.
        values.put("1", "" + timestamp);
        values.put("2", payload);
        values.put("3", signature);
        return Codec.encode(values);
    }

    /**
     * A receipt keeps its parameters as JSON in payload.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject(payload);
    }

}
