/*
 * Converts between Maps and org.json objects and builds query strings. mapToJson recurses into
 * nested Maps at any depth, jsonToMapSet converts only one nested level, and createLinkString
 * builds the form bodies NetUtil sends.
 */
package com.netease.ntunisdk.base.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class StrUtil {
    /** A JSON object of the map; nested maps become nested objects. */
    public static JSONObject mapToJson(Map<String, ?> map) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            Object v = e.getValue();
            // Values that are not Maps, lists and arrays included, are put as they are.
            o.put(e.getKey(), v instanceof Map ? mapToJson((Map<String, ?>) v) : v);
        }
        return o;
    }

    /** The JSON object's top level: nested objects as TreeMap of strings, numbers as Integer. */
    public static Map<String, Object> jsonToMapSet(String json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        JSONObject o = new JSONObject(json);
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            // Keys come from o itself, so get cannot miss here.
            Object v = o.get(k);
            if (v instanceof JSONObject) {
                // A nested object becomes a key-sorted TreeMap of strings; anything deeper stays
                // as its JSON text through optString.
                TreeMap<String, String> sub = new TreeMap<String, String>();
                JSONObject jo = (JSONObject) v;
                for (Iterator<String> it2 = jo.keys(); it2.hasNext(); ) {
                    String k2 = it2.next();
                    sub.put(k2, jo.optString(k2));
                }
                v = sub;
            } else if (v instanceof Number) {
                // intValue truncates and wraps: 3.7 gives 3, and 4294967297 (2^32 + 1) gives 1.
                v = ((Number) v).intValue();
            }
            map.put(k, v);
        }
        return map;
    }

    /** "k=v&..." of the map, optionally in key order and URL-encoded. */
    public static String createLinkString(Map<String, String> params, boolean sort, boolean encode) {
        if (params == null) {
            return "";
        }
        // Sorting copies into a TreeMap and leaves the caller's map untouched; {b:"x y", a:null},
        // sorted and encoded, gives "a=&b=x+y".
        Map<String, String> m = sort ? new TreeMap<String, String>(params) : params;
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : m.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String v = e.getValue() == null ? "" : e.getValue();
                sb.append(encode ? URLEncoder.encode(e.getKey(), "UTF-8") : e.getKey()).append('=')
                        .append(encode ? URLEncoder.encode(v, "UTF-8") : v);
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not reached in
            // practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
