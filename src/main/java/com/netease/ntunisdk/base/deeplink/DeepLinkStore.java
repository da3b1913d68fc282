/*
 * Keeps deep-link parameters in one process-wide static map: putParam logs and overwrites each
 * key, and getParams returns the map itself rather than a copy.
 */
package com.netease.ntunisdk.base.deeplink;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.Map;

public final class DeepLinkStore {

    private static Map<String, String> params = new HashMap<>();

    static void putParam(String key, String value) {
        UniSdkUtils.d("UniDeepLink", "key=" + key + ", value=" + value);
        params.put(key, value);
    }

    public static Map<String, String> getParams() {
        return params;
    }

}
