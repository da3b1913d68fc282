// Stands in for the login server's Facebook login (POST /api/users/login/v2/facebook) on the stand-in server: logs in, or binds, the user of a Facebook account.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FacebookServer {
    public static final String PATH = "/api/users/login/v2/facebook";
    /** The login type of Facebook (User.LOGIN_TYPE_FB). */
    static final int TYPE = 4;

    private final StandInServer server;
    /** Facebook access tokens that Facebook no longer accepts. */
    private final Set<String> revoked = Collections.synchronizedSet(new HashSet<String>());

    private FacebookServer(StandInServer server) {
        this.server = server;
        server.on(PATH, this::login);
    }

    /** Serves the Facebook login on this stand-in server. */
    public static FacebookServer on(StandInServer server) {
        return new FacebookServer(server);
    }

    /** From now on Facebook refuses this access token. */
    public void revoke(String accessToken) {
        revoked.add(accessToken);
    }

    // The Facebook user's token is "<fb user id>.<hex>" (what the Facebook sign-in gives); a bind pair binds
    // the account to that user, otherwise the account's user logs in (a new user on its first login)
    private JSONObject login(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String deviceId = server.requireDevice(r);
        String fbUid = r.require("account");
        String accessToken = r.require("access_token");
        if (!accessToken.startsWith(fbUid + ".") || revoked.contains(accessToken)) {
            throw new StandInServer.Fault(100, "Your Facebook login has expired. Please log in again.");
        }
        String key = TYPE + "/" + fbUid;
        String bindUid = r.param("bind_user_id");
        synchronized (server.state.users) {
            JSONObject owner = server.state.boundAccounts.get(key);
            if (bindUid != null) {
                if (!bindUid.equals(server.state.tokens.get(r.require("bind_user_token"))) || !server.state.users.containsKey(bindUid)) {
                    throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
                }
                if (owner != null && !bindUid.equals(owner.getString("id"))) {
                    throw new StandInServer.Fault(1, "This Facebook account is bound to another user.");
                }
                if (owner == null) {
                    owner = server.state.users.get(bindUid);
                    owner.getJSONArray("bound_account_types").put(TYPE);
                    owner.getJSONObject("bound_account_ids").put(String.valueOf(TYPE), new JSONArray().put(fbUid));
                    server.state.boundAccounts.put(key, owner);
                }
            } else if (owner == null) {
                String uid = server.state.newId();
                owner = new JSONObject().put("id", uid).put("account", "Facebook-" + fbUid).put("device_id", deviceId)
                        .put("bound_account_types", new JSONArray().put(TYPE))
                        .put("bound_account_ids", new JSONObject().put(String.valueOf(TYPE), new JSONArray().put(fbUid)));
                server.state.users.put(uid, owner);
                server.state.boundAccounts.put(key, owner);
            }
            return server.loginReply(owner);
        }
    }
}
