// Stands in for the login server's endpoints that the UniSDK channel's jobs reach, on the stand-in server: the user-center entries, role sync, the universal order and its payment page.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniSdkJobsServer {
    public static final String USER_CENTER = "/api/games/user_center/config";
    public static final String ROLES = "/api/users/roles";
    public static final String ORDERS = "/api/orders/universal/create";
    public static final String PAY_PAGE = "/pay/";

    private final StandInServer server;

    private UniSdkJobsServer(StandInServer server) {
        this.server = server;
        server.on(USER_CENTER, this::userCenter);
        server.on(ROLES, this::roles);
        server.on(ORDERS, this::createOrder);
        server.onPrefix(PAY_PAGE, this::payPage);
    }

    /** Serves these endpoints on this stand-in server. */
    public static UniSdkJobsServer on(StandInServer server) {
        return new UniSdkJobsServer(server);
    }


    // The user the token was given to
    private String requireUser(StandInServer.Request r) throws StandInServer.Fault {
        String uid = r.require("user_id");
        if (!uid.equals(server.state.tokens.get(r.require("token")))) {
            throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
        }
        return uid;
    }

    // GET USER_CENTER: the entries of the user center (switch account, bind, new guest); bind only for a user
    private JSONObject userCenter(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        server.requireDevice(r);
        boolean user = r.param("user_id") != null && requireUser(r) != null;
        JSONArray entrance = new JSONArray()
                .put(new JSONObject().put("key", "switch").put("text", "Switch account").put("status", 1))
                .put(new JSONObject().put("key", "bind").put("text", "Bind account").put("status", user ? 1 : 0))
                .put(new JSONObject().put("key", "new_game").put("text", "New game").put("status", 1));
        return new JSONObject().put("user_center", new JSONObject().put("entrance", entrance));
    }

    // POST ROLES: keeps the user's role and its info; answers the role as kept, as a JSON string
    private JSONObject roles(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String uid = requireUser(r);
        String roleId = r.require("role_id");
        JSONObject role = new JSONObject(r.param("role_info") == null ? "{}" : r.param("role_info"))
                .put("user_id", uid).put("role_id", roleId);
        server.state.roles.put(uid + "/" + roleId, role);
        return new JSONObject().put("role", role.toString());
    }

    // POST ORDERS: a new unpaid order for the user; answers the address of its payment page
    private JSONObject createOrder(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String uid = requireUser(r);
        String id = server.state.newId();
        JSONObject order = new JSONObject().put("id", id).put("user_id", uid).put("device_id", r.require("device_id"))
                .put("pay_method", r.param("pay_method")).put("currency", r.param("currency"))
                .put("goods_id", r.require("goods_id")).put("goods_name", r.param("goods_name"))
                .put("goods_count", Integer.parseInt(r.require("goods_count"))).put("price", r.require("price"))
                .put("game_order_id", r.require("game_order_id")).put("status", "unpaid");
        server.state.orders.put(id, order);
        return new JSONObject().put("redirect_url", server.url() + PAY_PAGE + id);
    }

    // GET PAY_PAGE<id>: the billing side's answer for the order
    private JSONObject payPage(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        JSONObject order = server.state.orders.get(r.path.substring(PAY_PAGE.length()));
        if (order == null) {
            throw new StandInServer.Fault(1, "no such order");
        }
        return new JSONObject().put("order_id", order.getString("id")).put("status", order.getString("status"));
    }
}
