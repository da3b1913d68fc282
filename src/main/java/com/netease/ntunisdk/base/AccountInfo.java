/*
 * Holds a player's account fields. It fills them from a JSON string and writes them back to JSON
 * under the same keys: accountId, nickname, remark, icon, inGame and rankScore. The string fields
 * start as empty strings, and the flag and the score start as false and 0.
 */
package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player's account as a channel reports it: self, a friend or a rank entry.
 */
public class AccountInfo {
    private String accountId = "";
    private String nickname = "";
    private String remark = "";
    private String icon = "";
    private boolean inGame;
    private int rankScore;

    public AccountInfo() {
    }

    public AccountInfo(String json) {
        // Keys that are missing read as "", false or 0 through the opt getters. Only malformed
        // JSON throws, and then the error is logged and every field keeps its default.
        try {
            JSONObject o = new JSONObject(json);
            accountId = o.optString("accountId");
            nickname = o.optString("nickname");
            remark = o.optString("remark");
            icon = o.optString("icon");
            inGame = o.optBoolean("inGame");
            rankScore = o.optInt("rankScore");
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK AccountInfo", "bad account json: " + e.getMessage());
        }
    }

    public static JSONObject obj2Json(AccountInfo info) {
        // Uses the same keys that the JSON constructor reads, so the output parses back into the
        // same field values.
        JSONObject o = new JSONObject();
        try {
            o.put("accountId", info.accountId);
            o.put("nickname", info.nickname);
            o.put("remark", info.remark);
            o.put("icon", info.icon);
            o.put("inGame", info.inGame);
            o.put("rankScore", info.rankScore);
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK AccountInfo", e.getMessage());
        }
        return o;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setInGame(boolean inGame) {
        this.inGame = inGame;
    }

    public void setRankScore(int rankScore) {
        this.rankScore = rankScore;
    }
}
