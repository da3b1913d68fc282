package com.netease.ntunisdk.base.update.patch;

import com.netease.ntunisdk.base.update.common.SpHelper;
import com.netease.ntunisdk.base.update.common.UpdateHttp;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 补丁服务器查询接口
 */
final class RemoteApi {
    private static final String DEFAULT_BASE_URL = "https://unipatch.example/";

    /**
     * The sp key patch_url, ending in "/", replaces the default. Relative download urls are
     * joined onto it.
     */
    static String getBaseUrl() {
        // No slash is added here, so a patch_url without its trailing "/" would run into "query".
        return SpHelper.getString("unisdk_dynamic_info", "patch_url", DEFAULT_BASE_URL);
    }

    /**
     * Asks for the patches of one channel ("base", a lib channel or "extras") at the given
     * version. The reply is {"data":[entry...]} or a single entry.
     */
    static JSONObject query(String chl, String ver) throws Exception {
        // Both values are URL-encoded as UTF-8, so a channel holding "&" or a space stays one
        // parameter.
        return UpdateHttp.getJsonResponse(getBaseUrl() + "query?channel=" + URLEncoder.encode(chl, "UTF-8")
                + "&unisdk_ver=" + URLEncoder.encode(ver, "UTF-8"));
    }
}
