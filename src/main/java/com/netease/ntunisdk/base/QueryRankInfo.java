package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rank query from the game, as the JSON it sends.
 */
public class QueryRankInfo {
    private JSONObject params = new JSONObject();

    public static QueryRankInfo jsonStr2Obj(String json) {
        QueryRankInfo info = new QueryRankInfo();
        try {
            // Malformed JSON leaves params as an empty object, never null.
            info.params = new JSONObject(json);
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK QueryRankInfo", "bad rank json: " + e.getMessage());
        }
        return info;
    }
}
