// Stands in for the UniSDK patch server and its update-log collector, on the stand-in server: answers patch queries with the patches it holds, serves their files and takes the log posts.
package com.netease.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PatchServer {
    public static final String PATH = "/patch/";

    private final StandInServer server;
    // query channel -> the entries it answers
    private final Map<String, List<JSONObject>> entries = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> downloads = new ConcurrentHashMap<>();
    /** The log posts received, in order. */
    public final List<JSONObject> logs = Collections.synchronizedList(new ArrayList<JSONObject>());

    private PatchServer(StandInServer server) {
        this.server = server;
        server.on(PATH + "query", this::query);
        server.onPrefix(PATH + "files/", this::file);
        server.on(PATH + "log", this::log);
    }

    /** Serves the patch server and the log collector on this stand-in server. */
    public static PatchServer on(StandInServer server) {
        return new PatchServer(server);
    }

    /** Base URL ending in "/" (the patch_url setting). */
    public String url() {
        return server.url() + PATH;
    }

    /** Where the update log is posted (the check_url setting). */
    public String checkUrl() {
        return url() + "log";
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

    // GET query?channel=&unisdk_ver=: every entry held for the channel
    private JSONObject query(StandInServer.Request r) throws StandInServer.Fault, JSONException {
        List<JSONObject> held = entries.get(r.require("channel"));
        JSONArray data = new JSONArray();
        if (held != null) {
            synchronized (held) {
                for (JSONObject e : held) {
                    data.put(e);
                }
            }
        }
        return new JSONObject().put("data", data);
    }

    // GET files/<name>: the file's bytes, counting the fetches
    private JSONObject file(StandInServer.Request r) throws StandInServer.Fault {
        String name = r.path.substring((PATH + "files/").length());
        if (!files.containsKey(name)) {
            throw new StandInServer.Fault(404, "no such file");
        }
        downloads.merge(name, 1, Integer::sum);
        return new StandInServer.Raw(files.get(name));
    }

    // POST log: one JSON log; {"suc":1} once it is kept
    private JSONObject log(StandInServer.Request r) throws JSONException {
        logs.add(new JSONObject(r.body));
        return new StandInServer.Raw("{\"suc\":1}".getBytes(StandardCharsets.UTF_8));
    }
}
