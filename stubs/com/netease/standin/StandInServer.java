// Stands in for the game's login and payment server, the user-agreement server and the patch server: one loopback HTTP server whose replies come from the request and its in-memory state.
package com.netease.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StandInServer {

    /** One endpoint: returns the reply's fields (the envelope's code 0 is added), or Raw, or throws Fault. */
    public interface Endpoint {
        JSONObject handle(Request request) throws Fault, JSONException;
    }

    /** A reply that goes out as these bytes, outside the envelope (files, other servers' replies). */
    public static class Raw extends JSONObject {
        final byte[] bytes;

        public Raw(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    /** An error reply: {"code":code,"msg":msg,"alert_type":2}. */
    public static class Fault extends Exception {
        public final int code;

        public Fault(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;
        /** The body as it came (a POST's form, or JSON). */
        public final String body;
        public final Map<String, List<String>> headers;
        public final int localPort;

        Request(String method, String path, Map<String, String> query, String body, Map<String, List<String>> headers, int localPort) throws IOException {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = parseForm(body);
            this.body = body;
            this.headers = headers;
            this.localPort = localPort;
        }

        /** A field from the body, else from the query; null if absent. */
        public String param(String name) {
            return form.containsKey(name) ? form.get(name) : query.get(name);
        }

        public String require(String name) throws Fault {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new Fault(1, "missing parameter: " + name);
            }
            return value;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** Everything the server remembers, shared by all endpoints. */
    public static class State {
        public final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> users = new ConcurrentHashMap<>();
        public final Map<String, String> tokens = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> boundAccounts = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> roles = new ConcurrentHashMap<>();
        public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
        public final List<JSONObject> receipts = Collections.synchronizedList(new ArrayList<JSONObject>());

        public String newId() {
            return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        }
    }

    // The channels its games/config enables, with the fields the SDK reads
    public static final String[] CHANNELS = {"google", "facebook", "twitter", "line", "line_v1", "steam", "dmm", "amazon", "migrate_code"};

    public final State state = new State();
    public boolean debugMode = false;
    public long serverListExpireSeconds = 600;
    public final List<String> domains = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, Boolean> channelEnabled = new ConcurrentHashMap<>();

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Map<String, Endpoint> prefixEndpoints = new ConcurrentHashMap<>();
    private final Map<String, Fault> faults = new ConcurrentHashMap<>();
    private final Map<String, Raw> rawBodies = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> echoDelays = new ConcurrentHashMap<>();
    private final Map<String, Boolean> verifyPaths = new ConcurrentHashMap<>();
    private final Map<String, Request> pendingVerify = new ConcurrentHashMap<>();
    private final List<HttpServer> listeners = new ArrayList<>();
    private final String url;

    private StandInServer() throws IOException {
        url = listen(0);
        on("/api/devices/init", this::devicesInit);
        on("/api/games/config", this::gamesConfig);
        on("/version", r -> new JSONObject().put("time", System.currentTimeMillis() / 1000));
        onPrefix("/test/echo/", this::echo);
        on("/api/users/login/guest", this::guestLogin);
        on("/api/users/login/v2/sdk_token", this::sdkTokenLogin);
        on("/api/help/review", r -> new JSONObject().put("title", "Rate the game").put("game_id", r.require("game_id")));
        onPrefix("/verify/", this::verifyPage);
        // The parts: the channels' logins, roles and orders, the user center, the agreement and the patch server
        GoogleServer.on(this);
        FacebookServer.on(this);
        TwitterLineServer.on(this);
        DmmAmazonSteamServer.on(this);
        RoleOrderServer.on(this);
        UserCenterServer.on(this);
        AgreementServer.on(this);
        PatchServer.on(this);
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL, such as http://127.0.0.1:41234 */
    public String url() {
        return url;
    }

    public synchronized void stop() {
        for (HttpServer server : listeners) {
            server.stop(0);
        }
        listeners.clear();
    }

    /** Adds (or replaces) the endpoint for an exact path. */
    public void on(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
    }

    /** Adds an endpoint for every path that starts with the prefix. */
    public void onPrefix(String prefix, Endpoint endpoint) {
        prefixEndpoints.put(prefix, endpoint);
    }

    /** From now on the path answers this error code and message. */
    public void failWith(String path, int code, String msg) {
        faults.put(path, new Fault(code, msg));
    }

    /** From now on the path answers this body as it is (for replies that are not JSON). */
    public void answerRaw(String path, String body) {
        rawBodies.put(path, new Raw(body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The next call to the path answers code 4000 with a verify page; passing that page gives the call's reply. */
    public void requireVerify(String path) {
        verifyPaths.put(path, true);
    }

    public void clearOverrides() {
        faults.clear();
        rawBodies.clear();
        verifyPaths.clear();
    }

    /**
     * Opens another loopback address of this same server, lists it in server_list.domains, and
     * makes its speed echo take echoDelayMs. Returns its base URL.
     */
    public String addDomain(int echoDelayMs) {
        try {
            String domain = listen(echoDelayMs);
            domains.add(domain);
            return domain;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized String listen(int echoDelayMs) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        listeners.add(server);
        int port = server.getAddress().getPort();
        echoDelays.put(port, echoDelayMs);
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject body;
        try {
            Request request = new Request(exchange.getRequestMethod(), path, parseForm(exchange.getRequestURI().getRawQuery()),
                    "POST".equals(exchange.getRequestMethod()) ? readBody(exchange.getRequestBody()) : "",
                    exchange.getRequestHeaders(), exchange.getLocalAddress().getPort());
            if (rawBodies.containsKey(path)) {
                body = rawBodies.get(path);
            } else {
                body = reply(request);
                if (body == null) {
                    status = 404;
                    body = envelope(404, "no such path: " + path);
                }
            }
        } catch (JSONException e) {
            status = 500;
            body = new Raw("{\"code\":500,\"msg\":\"server error\"}".getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = body instanceof Raw ? ((Raw) body).bytes : body.toString().getBytes(StandardCharsets.UTF_8);
        SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", httpDate.format(new Date()));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JSONObject reply(Request request) throws JSONException {
        Endpoint endpoint = endpoints.get(request.path);
        if (endpoint == null) {
            for (Map.Entry<String, Endpoint> e : prefixEndpoints.entrySet()) {
                if (request.path.startsWith(e.getKey())) {
                    endpoint = e.getValue();
                }
            }
        }
        if (endpoint == null) {
            return null;
        }
        if (verifyPaths.remove(request.path) != null) {
            String id = state.newId();
            pendingVerify.put(id, request);
            return envelope(4000, "Please verify it is you.").put("verify_url", url + "/verify/" + id);
        }
        try {
            Fault fault = faults.get(request.path);
            if (fault != null) {
                throw fault;
            }
            JSONObject result = endpoint.handle(request);
            if (!(result instanceof Raw) && !result.has("code")) {
                result.put("code", 0);
            }
            return result;
        } catch (Fault f) {
            return envelope(f.code, f.getMessage());
        }
    }

    private static JSONObject envelope(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("alert_type", 2);
    }

    // POST /api/devices/init: one device id per game and uuid
    private JSONObject devicesInit(Request r) throws Fault, JSONException {
        String gameId = r.require("game_id");
        String uuid = r.require("uuid");
        r.require("device_model");
        r.require("system_name");
        String key = gameId + "/" + uuid;
        JSONObject device;
        synchronized (state.devices) {
            device = state.devices.get(key);
            if (device == null) {
                device = new JSONObject().put("id", state.newId()).put("game_id", gameId).put("uuid", uuid)
                        .put("brand", r.param("device_brand")).put("model", r.param("device_model"))
                        .put("type", r.param("device_type")).put("system_version", r.param("system_version"));
                state.devices.put(key, device);
            }
        }
        return new JSONObject().put("device", new JSONObject().put("id", device.getString("id")));
    }

    // GET /api/games/config: the channels of CHANNELS (each can be turned off), and the domains added
    private JSONObject gamesConfig(Request r) throws Fault, JSONException {
        String gameId = r.require("game_id");
        JSONObject accountType = new JSONObject();
        for (String channel : CHANNELS) {
            JSONObject config = new JSONObject().put("enable", !Boolean.FALSE.equals(channelEnabled.get(channel)))
                    .put("permissions", new JSONArray());
            if ("steam".equals(channel) || "migrate_code".equals(channel)) {
                config.put("url", url + "/" + channel + "/" + gameId);
            }
            accountType.put(channel, config);
        }
        accountType.put("unbind_account", new JSONObject().put("enable", true));
        JSONArray domainList = new JSONArray();
        synchronized (domains) {
            for (String domain : domains) {
                domainList.put(domain);
            }
        }
        JSONObject serverList = new JSONObject().put("expire", serverListExpireSeconds)
                .put("version", "v" + domainList.toString().hashCode()).put("domains", domainList);
        JSONObject text = new JSONObject().put("bind_user_description", "Bind an account to keep your progress.")
                .put("switch_account_description", "Choose an account to log in.")
                .put("load_user_confirm", "Load this account?");
        JSONObject gameConfig = new JSONObject().put("debug_mode", debugMode).put("verify_status", true).put("text", text)
                .put("account_type", accountType).put("server_list", serverList)
                .put("jsbridge_whitelist", new JSONArray().put(InetAddress.getLoopbackAddress().getHostAddress()));
        return new JSONObject().put("game_config", gameConfig);
    }

    // A device id that devices/init gave out
    public String requireDevice(Request r) throws Fault, JSONException {
        String deviceId = r.require("device_id");
        for (JSONObject device : state.devices.values()) {
            if (deviceId.equals(device.getString("id"))) {
                return deviceId;
            }
        }
        throw new Fault(1, "unknown device");
    }

    // The login JSON for a user, with a new SDK token and login token (the earlier token stops working); counts the logins
    public JSONObject loginReply(JSONObject user) throws JSONException {
        String uid = user.getString("id");
        synchronized (state.tokens) {
            state.tokens.values().removeIf(uid::equals);
            String token = state.newId();
            state.tokens.put(token, uid);
            user.put("token", token).put("login_token", state.newId()).put("logins", user.optInt("logins") + 1);
        }
        return new JSONObject().put("user", new JSONObject(user.toString()));
    }

    // POST /api/users/login/guest: the guest of that account on this device, or a new guest
    private JSONObject guestLogin(Request r) throws Fault, JSONException {
        String deviceId = requireDevice(r);
        r.require("scene");
        String account = r.param("account");
        synchronized (state.users) {
            for (JSONObject user : state.users.values()) {
                if (account != null && account.equals(user.getString("account")) && deviceId.equals(user.getString("device_id"))) {
                    return loginReply(user);
                }
            }
            String uid = state.newId();
            JSONObject user = new JSONObject().put("id", uid).put("account", "Guest-" + uid.substring(0, 6)).put("device_id", deviceId)
                    .put("bound_account_types", new JSONArray().put(1)).put("bound_account_ids", new JSONObject());
            state.users.put(uid, user);
            return loginReply(user);
        }
    }

    // POST /api/users/login/v2/sdk_token: the user's current SDK token logs in again; any other is expired (100)
    private JSONObject sdkTokenLogin(Request r) throws Fault, JSONException {
        requireDevice(r);
        String uid = r.require("user_id");
        if (!uid.equals(state.tokens.get(r.require("token"))) || !state.users.containsKey(uid)) {
            throw new Fault(100, "Your login has expired. Please log in again.");
        }
        return loginReply(state.users.get(uid));
    }

    // GET /verify/<id>: the page a 4000 reply sends the user to; once passed it answers what the held call answers
    private JSONObject verifyPage(Request r) throws Fault, JSONException {
        Request held = pendingVerify.remove(r.path.substring("/verify/".length()));
        if (held == null) {
            throw new Fault(1, "no such verification");
        }
        return reply(held);
    }

    // GET /test/echo/<game>/speed<ms>: echoes the game and the client's time, after this address's delay
    private JSONObject echo(Request r) throws Fault, JSONException {
        String[] parts = r.path.substring("/test/echo/".length()).split("/");
        if (parts.length != 2 || !parts[1].startsWith("speed")) {
            throw new Fault(1, "bad echo path");
        }
        Integer delay = echoDelays.get(r.localPort);
        if (delay != null && delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return new JSONObject().put("game_id", parts[0]).put("echo", parts[1].substring("speed".length()));
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.put(name, value);
        }
        return map;
    }
}
