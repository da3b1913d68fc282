// Stands in for the login server's Google endpoint: POST /api/users/login/v2/google logs in (or makes) the user of the Google account behind the auth code, or binds that account to bind_user_id.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleServer {
    public static final String PATH = "/api/users/login/v2/google";
    /** User.LOGIN_TYPE_GOOGLE */
    public static final int TYPE = 3;

    private final StandInServer server;

    private GoogleServer(StandInServer server) {
        this.server = server;
        server.on(PATH, this::login);
    }

    /** Serves the Google endpoint on this stand-in server. */
    public static GoogleServer on(StandInServer server) {
        return new GoogleServer(server);
    }

    // The Google account is the part of the auth code before its last '.'
    private JSONObject login(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        String code = r.require("auth_code");
        if (code.lastIndexOf('.') <= 0) {
            throw new StandInServer.Fault(1, "invalid auth code");
        }
        String googleId = code.substring(0, code.lastIndexOf('.'));
        StandInServer.State state = server.state;
        synchronized (state.users) {
            JSONObject bound = state.boundAccounts.get(TYPE + "/" + googleId);
            String bindUid = r.param("bind_user_id");
            if (bindUid != null) {
                if (!bindUid.equals(state.tokens.get(r.require("bind_user_token"))) || !state.users.containsKey(bindUid)) {
                    throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
                }
                if (bound != null && !bindUid.equals(bound.getString("user_id"))) {
                    throw new StandInServer.Fault(1, "This Google account is bound to another user.");
                }
                // A bind keeps the user's session: the reply carries the token it has
                return new JSONObject().put("user", new JSONObject(bind(state.users.get(bindUid), googleId).toString()));
            }
            if (bound != null) {
                return server.loginReply(state.users.get(bound.getString("user_id")));
            }
            String uid = state.newId();
            JSONObject user = new JSONObject().put("id", uid).put("account", googleId).put("device_id", deviceId)
                    .put("bound_account_types", new JSONArray()).put("bound_account_ids", new JSONObject());
            state.users.put(uid, user);
            return server.loginReply(bind(user, googleId));
        }
    }

    // Records the account as this user's; the user's bound types and ids gain Google the first time
    private JSONObject bind(JSONObject user, String googleId) throws JSONException {
        JSONObject account = new JSONObject().put("user_id", user.getString("id")).put("type", TYPE);
        if (server.state.boundAccounts.put(TYPE + "/" + googleId, account) == null) {
            user.getJSONArray("bound_account_types").put(TYPE);
            user.getJSONObject("bound_account_ids").put(String.valueOf(TYPE), new JSONArray().put(googleId));
        }
        return user;
    }
}
