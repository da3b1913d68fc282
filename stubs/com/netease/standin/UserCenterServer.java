// Stands in for the login server's account side, on the stand-in server: bound accounts (user/info, unbind), and the user center's entries.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UserCenterServer {
    /** The user center's entries: {key, text, icon, url, status (0 hidden, 1 always, 2 logged-in only)}. */
    public final List<JSONObject> entrances = new ArrayList<>();

    private final StandInServer server;

    private UserCenterServer(StandInServer server) throws JSONException {
        this.server = server;
        server.on("/api/games/user/info", this::userInfo);
        server.on("/api/users/unbind", this::unbind);
        server.on("/api/games/user_center/config", this::userCenterConfig);
        entrances.add(new JSONObject().put("key", "switch").put("text", "Switch account").put("status", 1));
        entrances.add(new JSONObject().put("key", "bind").put("text", "Bind account").put("status", 2));
        entrances.add(new JSONObject().put("key", "new_game").put("text", "New game").put("status", 1));
        entrances.add(new JSONObject().put("key", "help").put("text", "Help").put("status", 1).put("url", server.url() + "/user_center/help"));
    }

    /** Serves these endpoints on this stand-in server. */
    public static UserCenterServer on(StandInServer server) {
        try {
            return new UserCenterServer(server);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // The user whose current SDK token this is; any other token is expired (100)
    private JSONObject requireUser(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        server.requireDevice(r);
        String uid = r.require("user_id");
        if (!uid.equals(server.state.tokens.get(r.require("token"))) || !server.state.users.containsKey(uid)) {
            throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
        }
        return server.state.users.get(uid);
    }

    // GET /api/games/user/info: each bound account type with its nickname and ids
    private JSONObject userInfo(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        JSONObject user = requireUser(r);
        JSONObject bound = new JSONObject();
        synchronized (server.state.users) {
            JSONObject ids = user.getJSONObject("bound_account_ids");
            JSONArray types = user.getJSONArray("bound_account_types");
            for (int i = 0; i < types.length(); i++) {
                String type = String.valueOf(types.getInt(i));
                JSONArray typeIds = ids.optJSONArray(type);
                String nickname = type.equals("1") ? user.getString("account") : null;
                if (typeIds != null && typeIds.length() > 0) {
                    JSONObject account = server.state.boundAccounts.get(type + "/" + typeIds.getString(0));
                    nickname = account == null ? typeIds.getString(0) : account.optString("nickname", typeIds.getString(0));
                }
                bound.put(type, new JSONObject().put("nickname", nickname).put("ids", typeIds == null ? new JSONArray() : typeIds));
            }
        }
        return new JSONObject().put("user", new JSONObject().put("id", user.getString("id")).put("bound_accounts", bound));
    }

    // POST /api/users/unbind: drops the type from the user's bound accounts; the last one stays
    private JSONObject unbind(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        JSONObject user = requireUser(r);
        String type = r.require("type");
        synchronized (server.state.users) {
            JSONArray types = user.getJSONArray("bound_account_types");
            JSONArray rest = new JSONArray();
            for (int i = 0; i < types.length(); i++) {
                if (!type.equals(String.valueOf(types.getInt(i)))) {
                    rest.put(types.getInt(i));
                }
            }
            if (rest.length() == types.length() || rest.length() == 0) {
                throw new StandInServer.Fault(1, rest.length() == 0 ? "The only account cannot be unbound." : "This account is not bound.");
            }
            JSONArray ids = (JSONArray) user.getJSONObject("bound_account_ids").remove(type);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                server.state.boundAccounts.remove(type + "/" + ids.getString(i));
            }
            user.put("bound_account_types", rest);
            return new JSONObject().put("user", new JSONObject().put("account", user.getString("account"))
                    .put("bound_account_types", rest).put("bound_account_ids", user.getJSONObject("bound_account_ids")));
        }
    }

    // GET /api/games/user_center/config: the entries, for any device it knows
    private JSONObject userCenterConfig(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        server.requireDevice(r);
        if (r.param("user_id") != null) {
            requireUser(r);
        }
        return new JSONObject().put("user_center", new JSONObject().put("entrance", new JSONArray(entrances)));
    }
}
