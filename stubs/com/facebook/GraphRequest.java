// Stand-in for the Facebook SDK's GraphRequest (the Graph API): answers from its own state, on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    /** The Graph's users by id: id, name, email, hometown, picture. */
    public static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
    /** Each user's friends. */
    public static final Map<String, List<String>> friends = new HashMap<String, List<String>>();
    /** The users who play this game. */
    public static final Set<String> players = new HashSet<String>();
    /** Each user's score in this game, and achievements. */
    public static final Map<String, Integer> scores = new HashMap<String, Integer>();
    public static final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();

    static {
        reset();
    }

    /** Back to the start: the device's user plays, with one friend who plays and one who does not. */
    public static void reset() {
        users.clear();
        friends.clear();
        players.clear();
        scores.clear();
        achievements.clear();
        addUser("fb10001", "Stand-in User", "fb10002", "fb10003");
        addUser("fb10002", "Player Friend", "fb10001");
        addUser("fb10003", "Other Friend", "fb10001");
        players.addAll(Arrays.asList("fb10001", "fb10002"));
    }

    private static void addUser(String id, String name, String... friendIds) {
        try {
            users.put(id, new JSONObject().put("id", id).put("name", name).put("email", id + "@example.com")
                    .put("hometown", new JSONObject().put("id", "town" + id).put("name", "Hometown of " + name))
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", "http://graph.facebook.com/" + id + "/picture?height=200&width=200"))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        friends.put(id, Arrays.asList(friendIds));
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * The Facebook SDK sends the request over the network in the background and returns a
     * GraphRequestAsyncTask. This stub works out the reply at once from the static maps, on the
     * calling thread, returns nothing, and posts only the callback to the main thread.
     */
    public void executeAsync() {
        JSONObject reply;
        try {
            reply = answer();
        } catch (JSONException e) {
            // An error here is a null JSON reply, where the SDK's response would carry a request
            // error instead.
            reply = null;
        }
        final GraphResponse response = new GraphResponse(reply);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    /** The reply to "/<id|me>[/edge]", or null (an error) without a token or for an unknown user or edge. */
    private JSONObject answer() throws JSONException {
        // Only the paths and edges below are answered, and any other path gets the null error
        // reply.
        String[] parts = graphPath.replaceFirst("^/", "").split("/");
        String id = accessToken == null ? null : "me".equals(parts[0]) ? accessToken.getUserId() : parts[0];
        String edge = parts.length > 1 ? parts[1] : "";
        if (id == null || !users.containsKey(id)) {
            return null;
        }
        JSONObject success = new JSONObject().put("success", true);
        if (edge.isEmpty() && httpMethod == HttpMethod.GET) {
            return fields(id, "id,name");
        } else if ("friends".equals(edge) || "invitable_friends".equals(edge)) {
            boolean inGame = "friends".equals(edge);
            JSONArray data = new JSONArray();
            for (String friend : friends.get(id)) {
                if (players.contains(friend) == inGame) {
                    data.put(fields(friend, inGame ? "id,name" : "id,name,picture"));
                }
            }
            return new JSONObject().put("data", data);
        } else if ("scores".equals(edge) && httpMethod == HttpMethod.POST) {
            scores.put(id, Integer.parseInt(param("score")));
            return success;
        } else if ("scores".equals(edge)) {
            JSONArray data = new JSONArray();
            if (scores.containsKey(id)) {
                data.put(new JSONObject().put("user", fields(id, "id,name")).put("score", scores.get(id)));
            }
            return new JSONObject().put("data", data);
        } else if ("achievements".equals(edge)) {
            if (!achievements.containsKey(id)) {
                achievements.put(id, new HashSet<String>());
            }
            Set<String> done = achievements.get(id);
            if (httpMethod == HttpMethod.POST) {
                done.add(param("achievement"));
                return success;
            }
            return new JSONObject().put("success", done.remove(param("achievement")));
        } else if ("live_videos".equals(edge) && httpMethod == HttpMethod.POST) {
            String video = Long.toString(System.nanoTime());
            return new JSONObject().put("id", video).put("stream_url", "rtmp://localhost/rtmp/" + video)
                    .put("secure_stream_url", "rtmps://localhost/rtmp/" + video);
        }
        return null;
    }

    /** The asked "fields" of a user (a field's modifiers such as ".width(200)" dropped), or the defaults. */
    private JSONObject fields(String id, String defaults) throws JSONException {
        JSONObject user = users.get(id);
        JSONObject out = new JSONObject();
        String asked = param("fields");
        for (String field : (asked.isEmpty() ? defaults : asked).split(",")) {
            String name = field.split("[.{]")[0];
            if (user.has(name)) {
                out.put(name, user.get(name));
            }
        }
        return out;
    }

    private String param(String key) {
        Object value = parameters == null ? null : parameters.get(key);
        return value == null ? "" : value.toString();
    }
}
