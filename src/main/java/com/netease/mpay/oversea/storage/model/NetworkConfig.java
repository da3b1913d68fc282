/*
 * Holds two flags, speed test enabled (default true) and permission granted (default false), and
 * converts them to and from a Codec-encoded string map.
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.storage.Codec;

import java.util.HashMap;

public class NetworkConfig {
    public boolean speedTestEnabled = true;
    public boolean permissionGranted = false;

    public void reset() {
        speedTestEnabled = true;
        permissionGranted = false;
    }

    /**
     * Keys "0" speed test, "1" permission, each "1" or "0"; a missing key keeps the default.
     */
    public static NetworkConfig fromBytes(byte[] bytes) {
        HashMap<String, String> values;
        try {
            // If the payload decodes to something other than a HashMap, the cast fails and null is
            // returned in place of a config.
            values = Codec.decodeMap((HashMap) Codec.decode(bytes), String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        NetworkConfig config = new NetworkConfig();
        if (values.containsKey("0")) {
            // Any value other than "1" reads as false, for example "0" or "true".
            config.speedTestEnabled = "1".equals(values.get("0"));
        }
        if (values.containsKey("1")) {
            config.permissionGranted = "1".equals(values.get("1"));
        }
        return config;
    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        values.put("0", speedTestEnabled ? "1" : "0");
        values.put("1", permissionGranted ? "1" : "0");
        return Codec.encode(values);
    }
}
