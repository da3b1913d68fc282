// Stands in for the login server's user-center entries (GET /api/games/user_center/config), which the UniSDK channel's user-center job reaches, on the stand-in server.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniSdkJobsServer {
    public static final String USER_CENTER = "/api/games/user_center/config";

    private final StandInServer server;

    private UniSdkJobsServer(StandInServer server) {
        this.server = server;
        server.on(USER_CENTER, this::userCenter);
    }

    /** Serves these endpoints on this stand-in server. */
    public static UniSdkJobsServer on(StandInServer server) {
        return new UniSdkJobsServer(server);
    }

    // GET USER_CENTER: the entries of the user center (switch account, bind, new guest); bind only for a signed-in user
    private JSONObject userCenter(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        server.requireDevice(r);
        String uid = r.param("user_id");
        if (uid != null && !uid.equals(server.state.tokens.get(r.require("token")))) {
            throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
        }
        JSONArray entrance = new JSONArray()
                .put(new JSONObject().put("key", "switch").put("text", "Switch account").put("status", 1))
                .put(new JSONObject().put("key", "bind").put("text", "Bind account").put("status", uid != null ? 1 : 0))
                .put(new JSONObject().put("key", "new_game").put("text", "New game").put("status", 1));
        return new JSONObject().put("user_center", new JSONObject().put("entrance", entrance));
    }
}
