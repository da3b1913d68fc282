// Stands in for the login server's DMM and Amazon logins, its Steam login page and its migrate-code pages (generate a code, log in with one), on the stand-in server.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DmmAmazonSteamServer {
    public static final int DMM = 6, STEAM = 7, AMAZON = 8;

    /** The Steam account that signs in on the Steam page. */
    public String steamUserId = "steam10001";

    private final StandInServer server;
    /** Migrate code to the uid it moves. */
    private final Map<String, String> migrateCodes = new ConcurrentHashMap<>();

    private DmmAmazonSteamServer(StandInServer server) {
        this.server = server;
        server.on("/api/users/login/v2/dmm", r -> channelLogin(r, DMM, channelUser(r.require("dmm_token"))));
        server.on("/api/users/login/v2/amazon", r -> channelLogin(r, AMAZON, channelUser(r.require("access_token"))));
        server.onPrefix("/steam/", r -> channelLogin(r, STEAM, steamUserId));
        server.on("/user_center/migrate_code/generate", this::generateCode);
        server.onPrefix("/migrate_code/", this::migrateCodeLogin);
    }

    /** Serves these endpoints and pages on this stand-in server. */
    public static DmmAmazonSteamServer on(StandInServer server) {
        return new DmmAmazonSteamServer(server);
    }

    // A sign-in token is "<channel user id>.<32 hex>"
    private static String channelUser(String token) throws StandInServer.Fault {
        int dot = token.lastIndexOf('.');
        if (dot <= 0 || !token.substring(dot + 1).matches("[0-9a-f]{32}")) {
            throw new StandInServer.Fault(1, "invalid sign-in token");
        }
        return token.substring(0, dot);
    }

    // With a bind pair the channel account is bound to that user; otherwise it logs in as the user bound to it, or as a new one
    private JSONObject channelLogin(StandInServer.Request r, int type, String channelUid) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        String key = String.valueOf(type);
        String bindUid = r.param("bind_user_id");
        synchronized (server.state.users) {
            JSONObject owner = null;
            for (JSONObject user : server.state.users.values()) {
                JSONArray ids = user.getJSONObject("bound_account_ids").optJSONArray(key);
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (channelUid.equals(ids.getString(i))) {
                        owner = user;
                    }
                }
            }
            if (bindUid != null) {
                if (!bindUid.equals(server.state.tokens.get(r.require("bind_user_token"))) || !server.state.users.containsKey(bindUid)) {
                    throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
                }
                JSONObject user = server.state.users.get(bindUid);
                if (owner != null && owner != user) {
                    throw new StandInServer.Fault(1, "This account is already bound to another user.");
                }
                if (owner == null) {
                    user.getJSONArray("bound_account_types").put(type);
                    user.getJSONObject("bound_account_ids").put(key, new JSONArray().put(channelUid));
                }
                return server.loginReply(user);
            }
            if (owner == null) {
                String uid = server.state.newId();
                owner = new JSONObject().put("id", uid).put("account", channelUid).put("device_id", deviceId)
                        .put("bound_account_types", new JSONArray().put(type))
                        .put("bound_account_ids", new JSONObject().put(key, new JSONArray().put(channelUid)));
                server.state.users.put(uid, owner);
            }
            return server.loginReply(owner);
        }
    }

    // GET /user_center/migrate_code/generate: a new code that moves this device's user
    private JSONObject generateCode(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        JSONObject user = server.state.users.get(r.require("user_id"));
        if (user == null || !deviceId.equals(user.getString("device_id"))) {
            throw new StandInServer.Fault(1, "unknown user");
        }
        String code = server.state.newId().substring(0, 8).toUpperCase();
        migrateCodes.put(code, user.getString("id"));
        return new JSONObject().put("user_id", user.getString("id")).put("migrate_code", code);
    }

    // The migrate_code page, once a code is entered: logs in as the code's user on this device (a code works once)
    private JSONObject migrateCodeLogin(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        String uid = migrateCodes.remove(r.require("migrate_code").toUpperCase());
        if (uid == null) {
            throw new StandInServer.Fault(1, "This code is not valid.");
        }
        JSONObject user = server.state.users.get(uid);
        return server.loginReply(user.put("device_id", deviceId));
    }
}
