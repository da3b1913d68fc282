/*
 * Builds URLs to open rather than sending requests. buildUrl merges the base class's data list
 * with the game-id query data, encodes them with NetUtils.encodeQs, and appends the query to
 * whatever getURL returns. Each nested subclass fixes a path or adds fields in getDatas, and its
 * static buildUrl checks the ids it requires before building. LoginUrlRequest also overrides
 * getURL, so its query lands on a caller-given URL instead of the path.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.modules.response.Response;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.task.net.NetUtils;

import java.util.ArrayList;

/**
 * Builds a GET URL carrying the game, device and user ids as a query string, for opening in a browser or web
 * view.
 */
public class UrlRequest extends BaseApiRequest<Response> {
    /**
     * Kept so buildUrl can build the data lists later without taking a Context argument.
     */
    private Context context;
    private String gameId;
    private String userId;
    private String deviceId;

    public UrlRequest(Context context, String gameId, String deviceId, String userId, String path) {
        super(FetchUrl.METHOD_GET, path);
        this.context = context;
        this.deviceId = deviceId;
        this.gameId = gameId;
        this.userId = userId;
    }

    public String buildUrl() {
        // The game id travels through createQueryDatas rather than getDatas.
        ArrayList<NameValuePair> qs = createQueryDatas(context, gameId);
        ArrayList<NameValuePair> datas = createDatas(context);
        // With either list null, the game-id query data are not merged in.
        if (datas != null && qs != null) {
            datas.addAll(qs);
        }
        String query = NetUtils.encodeQs(datas);
        // getURL is a virtual call, so a subclass override such as LoginUrlRequest's replaces the
        // base URL here.
        String res = getURL();
        // An empty query returns getURL's value unchanged, even if that is null or empty; a
        // non-empty query with no base URL gives null.
        if (!TextUtils.isEmpty(query)) {
            if (TextUtils.isEmpty(res)) {
                res = null;
            } else {
                StringBuilder buffer = new StringBuilder(res);
                // Joins with '&' onto an existing query. Base x?a=1 with query b=2 gives
                // x?a=1&b=2, while base x gives x?b=2.
                if (res.contains("?")) {
                    buffer.append("&");
                } else {
                    buffer.append("?");
                }
                buffer.append(query);
                res = buffer.toString();
            }
        }
        return res;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        // Empty or null device and user ids are left out, so subclasses can pass null for either.
        if (!TextUtils.isEmpty(deviceId)) {
            data.add(new BasicNameValuePair("device_id", deviceId));
        }
        if (!TextUtils.isEmpty(userId)) {
            data.add(new BasicNameValuePair("user_id", userId));
        }
        return data;
    }

    /**
     * Without a game id, the bare review URL is returned with no query at all.
     */
    public static class HelpReviewRequest extends UrlRequest {
        /**
         * Passes null device and user ids, so getDatas adds neither of them.
         */
        public HelpReviewRequest(Context context, String gameId) {
            super(context, gameId, null, null, "/api/help/review");
        }

        public static String buildUrl(Context context, String gameId) {
            if (TextUtils.isEmpty(gameId)) {
                // Joins SdkConfig.activeHost and the review path directly, skipping the query
                // building in buildUrl().
                return SdkConfig.activeHost + "/api/help/review";
            } else {
                return new HelpReviewRequest(context, gameId).buildUrl();
            }
        }
    }

    public static class HelpClientRequest extends UrlRequest {
        private int errorCode = -1000;

        public HelpClientRequest(Context context, String gameId, String deviceId, String userId, int errorCode) {
            super(context, gameId, deviceId, userId, "/api/help/client");
            this.errorCode = errorCode;
        }

        public static String buildUrl(Context context, String gameId, String deviceId, String userId, int errorCode) {
            // Both the game id and the device id are required, or the result is null; userId may be
            // empty.
            if (!TextUtils.isEmpty(gameId) && !TextUtils.isEmpty(deviceId)) {
                return new HelpClientRequest(context, gameId, deviceId, userId, errorCode).buildUrl();
            } else {
                return null;
            }
        }

        @Override
        protected ArrayList<NameValuePair> getDatas(Context context) {
            ArrayList<NameValuePair> datas = super.getDatas(context);
            // error_code follows any device and user id fields and is sent as decimal text; for
            // example, -1 becomes "-1".
            datas.add(new BasicNameValuePair("error_code", errorCode + ""));
            return datas;
        }
    }

    public static class LoginUrlRequest extends UrlRequest {
        String url;
        Scene scene;
        String bindUserToken;
        String bindUserId;
        String originUserId;

        public LoginUrlRequest(Context context, String gameId, String deviceId, String originUserId, String bindUserId, String bindUserToken, Scene scene, String url) {
            // The path is null because getURL is overridden to return url. userId is null, so no
            // user_id is sent.
            super(context, gameId, deviceId, null, null);
            this.url = url;
            this.scene = scene;
            this.bindUserToken = bindUserToken;
            this.bindUserId = bindUserId;
            this.originUserId = originUserId;
        }

        /**
         * Returns null without a game id, device id or url; scene, bind credentials and original
         * user id are optional.
         */
        public static String buildUrl(Context context, String gameId, String deviceId, String originUserId, String bindUserId, String bindUserToken, Scene scene, String url) {
            if (TextUtils.isEmpty(gameId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(url)) {
                return null;
            }
            return new LoginUrlRequest(context, gameId, deviceId, originUserId, bindUserId, bindUserToken, scene, url).buildUrl();
        }

        @Override
        protected ArrayList<NameValuePair> getDatas(Context context) {
            ArrayList<NameValuePair> datas = super.getDatas(context);
            // The scene value is sent only when scene is non-null and its value non-empty.
            String sceneStr = scene != null ? scene.getValue() : null;
            if (!TextUtils.isEmpty(sceneStr)) {
                datas.add(new BasicNameValuePair("scene", sceneStr));
            }
            if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
                datas.add(new BasicNameValuePair("bind_user_id", bindUserId));
                datas.add(new BasicNameValuePair("bind_user_token", bindUserToken));
            }
            // The original user id is sent only for the LOGIN scene; for any other scene, or none,
            // it is dropped even when set.
            if (scene != null && scene == Scene.LOGIN && !TextUtils.isEmpty(originUserId)) {
                datas.add(new BasicNameValuePair("origin_user_id", originUserId));
            }
            return datas;
        }

        @Override
        public String getURL() {
            // Gives buildUrl the caller's absolute url as its base, so the query is appended with
            // '&' if that url already has one, or with '?' otherwise.
            return url;
        }
    }

    /**
     * Unlike its siblings, this one builds the URL with no check for an empty game id or device id.
     */
    public static class MigrateCodeGenerateRequest extends UrlRequest {
        public MigrateCodeGenerateRequest(Context context, String gameId, String deviceId, String userId) {
            super(context, gameId, deviceId, userId, "/user_center/migrate_code/generate");
        }

        public static String buildUrl(Context context, String gameId, String deviceId, String userId) {
            // Whatever the instance's buildUrl returns, null included, is passed straight back.
            return new MigrateCodeGenerateRequest(context, gameId, deviceId, userId).buildUrl();
        }
    }
}
