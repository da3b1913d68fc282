// Stands in for the UniSDK patch server and its update-log collector: a loopback HTTP server that answers patch queries with the patches it holds, serves their files and takes the log posts.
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
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PatchServer {
    private final HttpServer server;
    private final String url;
    // query channel -> the entries it answers
    private final Map<String, List<JSONObject>> entries = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    /** The log posts received, in order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    private PatchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    public static PatchServer start() {
        try {
            return new PatchServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base URL ending in "/" (the patch_url setting). */
    public String url() {
        return url;
    }

    /** Where the update log is posted (the check_url setting). */
    public String checkUrl() {
        return url + "log";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Holds a patch file and answers it to queries for queryChannel. The entry gets the contract's
     * fields from the file unless given: name, size, download_url (relative, "files/<name>") and
     * hash_value. The server has no private key, so hash_value is a signature-sized block made
     * from the file's MD5, which the patcher's public key never accepts.
     */
    public JSONObject addPatch(String queryChannel, String name, byte[] file, JSONObject fields) throws Exception {
        JSONObject entry = new JSONObject(fields.toString());
        files.put(name, file);
        byte[] sign = new byte[256];
        byte[] md5 = MessageDigest.getInstance("MD5").digest(file);
        System.arraycopy(md5, 0, sign, sign.length - md5.length, md5.length);
        entry.put("name", name);
        if (!entry.has("size")) {
            entry.put("size", file.length);
        }
        entry.put("download_url", "files/" + name);
        entry.put("hash_value", Base64.getEncoder().encodeToString(sign));
        entries.computeIfAbsent(queryChannel, k -> Collections.synchronizedList(new ArrayList<JSONObject>())).add(entry);
        return entry;
    }

    /** How many times the file was fetched. */
    public int downloads(String name) {
        Integer n = downloads.get(name);
        return n == null ? 0 : n;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if ("/query".equals(path)) {
                // GET /query?channel=&unisdk_ver=: every entry held for the channel
                String channel = param(exchange.getRequestURI().getRawQuery(), "channel");
                List<JSONObject> held = entries.get(channel);
                JSONArray data = new JSONArray();
                if (held != null) {
                    synchronized (held) {
                        for (JSONObject e : held) {
                            data.put(e);
                        }
                    }
                }
                body = new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/files/") && files.containsKey(path.substring("/files/".length()))) {
                String name = path.substring("/files/".length());
                downloads.merge(name, 1, Integer::sum);
                body = files.get(name);
            } else if ("/log".equals(path) && "POST".equals(exchange.getRequestMethod())) {
                // POST /log: one JSON log; {"suc":1} once it is kept
                logs.add(new JSONObject(readBody(exchange.getRequestBody())));
                body = "{\"suc\":1}".getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                body = "{\"suc\":0}".getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            status = 400;
            body = "{\"suc\":0}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String param(String rawQuery, String name) throws IOException {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && name.equals(URLDecoder.decode(pair.substring(0, eq), "UTF-8"))) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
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
}
