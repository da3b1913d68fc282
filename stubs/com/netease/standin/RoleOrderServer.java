// Stands in for the game server's role sync (POST /api/users/roles), universal order (POST /api/orders/universal/create) with its payment page, and Google receipt upload (POST /api/orders/upload/google), on the stand-in server.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RoleOrderServer {
    public static final String ROLES = "/api/users/roles";
    public static final String ORDERS = "/api/orders/universal/create";
    public static final String RECEIPTS = "/api/orders/upload/google";
    public static final String PAY_PAGE = "/pay/";

    /** How many times each role (uid/role id) was reported. */
    public final Map<String, Integer> roleReports = new ConcurrentHashMap<>();

    private final StandInServer server;

    private RoleOrderServer(StandInServer server) {
        this.server = server;
        server.on(ROLES, this::roles);
        server.on(ORDERS, this::createOrder);
        server.on(RECEIPTS, this::uploadReceipts);
        server.onPrefix(PAY_PAGE, this::payPage);
    }

    /** Serves the roles, orders, receipts and payment page on this stand-in server. */
    public static RoleOrderServer on(StandInServer server) {
        return new RoleOrderServer(server);
    }

    // The user the token was given to, on a known device
    private String requireUser(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        server.requireDevice(r);
        String uid = r.require("user_id");
        if (!uid.equals(server.state.tokens.get(r.require("token"))) || !server.state.users.containsKey(uid)) {
            throw new StandInServer.Fault(100, "Your login has expired. Please log in again.");
        }
        return uid;
    }

    // POST ROLES: keeps the user's role and its info, counting the reports; answers the role as kept, as a JSON string
    private JSONObject roles(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String uid = requireUser(r);
        String roleId = r.require("role_id");
        JSONObject role;
        try {
            role = new JSONObject(r.param("role_info") == null ? "{}" : r.param("role_info")).put("user_id", uid).put("role_id", roleId);
        } catch (JSONException e) {
            throw new StandInServer.Fault(1, "invalid role info");
        }
        server.state.roles.put(uid + "/" + roleId, role);
        roleReports.merge(uid + "/" + roleId, 1, Integer::sum);
        return new JSONObject().put("role", role.toString());
    }

    // POST ORDERS: a new unpaid order for the user with the goods and price sent; answers the address of its payment page
    private JSONObject createOrder(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String uid = requireUser(r);
        String id = server.state.newId();
        JSONObject order = new JSONObject().put("id", id).put("user_id", uid).put("device_id", r.require("device_id")).put("status", "unpaid");
        for (String field : new String[]{"pay_method", "currency", "goods_id", "goods_name", "goods_count", "price", "game_order_id"}) {
            order.put(field, r.require(field));
        }
        int count;
        double price;
        try {
            count = Integer.parseInt(order.getString("goods_count"));
            price = Double.parseDouble(order.getString("price"));
        } catch (NumberFormatException e) {
            throw new StandInServer.Fault(1, "invalid goods count or price");
        }
        if (count < 1 || price < 0) {
            throw new StandInServer.Fault(1, "invalid goods count or price");
        }
        order.put("goods_count", count).put("game_order_info", r.param("game_order_info"));
        server.state.orders.put(id, order);
        return new JSONObject().put("redirect_url", server.url() + PAY_PAGE + id);
    }

    // GET PAY_PAGE<id>: the billing side's answer for the order (unpaid; only a test's own call may set an order's status paid)
    private JSONObject payPage(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        JSONObject order = server.state.orders.get(r.path.substring(PAY_PAGE.length()));
        if (order == null) {
            throw new StandInServer.Fault(1, "no such order");
        }
        return new JSONObject().put("order_id", order.getString("id")).put("goods_name", order.getString("goods_name"))
                .put("price", order.getString("price")).put("currency", order.getString("currency")).put("status", order.getString("status"));
    }

    // POST RECEIPTS: keeps each receipt of the orders array, with its user
    private JSONObject uploadReceipts(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        String uid = requireUser(r);
        JSONArray orders;
        try {
            orders = new JSONArray(r.require("orders"));
        } catch (JSONException e) {
            throw new StandInServer.Fault(1, "invalid orders");
        }
        for (int i = 0; i < orders.length(); i++) {
            server.state.receipts.add(new JSONObject().put("user_id", uid).put("receipt", orders.getJSONObject(i)));
        }
        return new JSONObject();
    }
}
