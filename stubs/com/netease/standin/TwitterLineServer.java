// Stands in for the login server's Twitter, LINE and LINE Game endpoints (login/v2/twitter, /v2/line, /v2/line_v1) on the stand-in server.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterLineServer {
    public static final int TWITTER = 5;
    public static final int LINE = 9;
    public static final int LINE_GAME = 10;

    private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]+)\"");

    private final StandInServer server;

    private TwitterLineServer(StandInServer server) {
        this.server = server;
        server.on("/api/users/login/v2/twitter", r -> login(r, TWITTER, twitterToken(r)));
        server.on("/api/users/login/v2/line", r -> login(r, LINE, r.require("access_token")));
        server.on("/api/users/login/v2/line_v1", r -> login(r, LINE_GAME, r.require("access_token")));
    }

    /** Serves the three endpoints on this stand-in server. */
    public static TwitterLineServer on(StandInServer server) {
        return new TwitterLineServer(server);
    }

    // The oauth_token of the OAuth-echo headers; the scene is always sent with them
    private static String twitterToken(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        r.require("scene");
        JSONObject credential = new JSONObject(r.require("auth_credential"));
        Matcher m = OAUTH_TOKEN.matcher(credential.optString("X-Verify-Credentials-Authorization"));
        if (!m.find()) {
            throw new StandInServer.Fault(1, "bad auth_credential");
        }
        return m.group(1);
    }

    // Binds the channel account to bind_user_id (whose token must be current), or logs in the user it is bound to, else a new user
    private JSONObject login(StandInServer.Request r, int type, String token) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        int dot = token.lastIndexOf('.');
        if (dot <= 0) {
            throw new StandInServer.Fault(1, "invalid access token");
        }
        String channelId = token.substring(0, dot);
        String key = type + ":" + channelId;
        StandInServer.State state = server.state;
        synchronized (state.users) {
            JSONObject bound = state.boundAccounts.get(key);
            String bindUid = r.param("bind_user_id");
            if (bindUid != null) {
                if (!bindUid.equals(state.tokens.get(r.require("bind_user_token"))) || !state.users.containsKey(bindUid)) {
                    throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
                }
                if (bound != null && !bindUid.equals(bound.getString("user_id"))) {
                    throw new StandInServer.Fault(1, "This account is already bound to another user.");
                }
                return server.loginReply(bind(state.users.get(bindUid), type, channelId, key));
            }
            if (bound != null) {
                return server.loginReply(state.users.get(bound.getString("user_id")));
            }
            String uid = state.newId();
            JSONObject user = new JSONObject().put("id", uid).put("account", channelId).put("device_id", deviceId)
                    .put("bound_account_types", new JSONArray()).put("bound_account_ids", new JSONObject());
            state.users.put(uid, user);
            return server.loginReply(bind(user, type, channelId, key));
        }
    }

    private JSONObject bind(JSONObject user, int type, String channelId, String key) throws JSONException {
        server.state.boundAccounts.put(key, new JSONObject().put("user_id", user.getString("id")).put("type", type).put("id", channelId));
        user.getJSONArray("bound_account_types").put(type);
        user.getJSONObject("bound_account_ids").put(String.valueOf(type), new JSONArray().put(channelId));
        return user;
    }
}
