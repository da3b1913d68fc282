/*
 * Holds the parsed list of user-center entrances. fromJson reads each field with an opt getter, so
 * a missing field becomes "" or 0. It returns null when key is empty, and addEntrance ignores
 * null, so keyless entries never reach the list.
 */
package com.netease.mpay.oversea.task.modules.response;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONObject;

public class EntranceListResponse {

    public ArrayList<Entrance> entrances;

    public EntranceListResponse() {
        entrances = new ArrayList<>();
    }

    public void addEntrance(Entrance e) {
        if (e != null) {
            entrances.add(e);
        }
    }

    public static class Entrance {

        public String icon;
        public String url;
        public String text;
        public int status;
        public String key;

        public static Entrance fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            Entrance e = new Entrance();
            e.icon = json.optString("icon");
            e.url = json.optString("url");
            e.text = json.optString("text");
            e.status = json.optInt("status");
            e.key = json.optString("key");

            // For example, {"url":"x"} gives key "" and is rejected even though it has a url.
            if (TextUtils.isEmpty(e.key)) {
                return null;
            }

            return e;
        }
    }
}
