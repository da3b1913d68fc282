/*
 * Produces a URL string for a browser rather than sending a request. buildUrl rejects missing
 * inputs with null and otherwise makes a request object just to call appendQuery. appendQuery
 * merges the base class's data list with the query data made from the game id, encodes the merged
 * list with NetUtils.encodeQs, and appends it to the caller's host.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.response.Response;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.task.net.NetUtils;

import java.util.ArrayList;

/**
 * Builds a URL for migrate code login instead of calling the API directly; the game id goes into the
 * query data, not into getDatas.
 */
public class MigrateCodeLoginRequest extends BaseApiRequest<Response> {
    /**
     * Kept so appendQuery can build both data lists after construction without a Context argument.
     */
    private Context context;
    private String deviceId;
    private String gameId;

    public MigrateCodeLoginRequest(Context context, String gameId, String deviceId) {
        super(FetchUrl.METHOD_POST, "user_center/migrate_code/login");
        this.context = context;
        this.deviceId = deviceId;
        this.gameId = gameId;
    }

    /**
     * Returns null unless the context, game id, device id and host are all present.
     */
    public static String buildUrl(Context context, String gameId, String deviceId, String host) {
        if (null == context || TextUtils.isEmpty(gameId) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(host)) {
            return null;
        }
        MigrateCodeLoginRequest request = new MigrateCodeLoginRequest(context, gameId, deviceId);
        return request.appendQuery(host);
    }

    /**
     * Builds on the host argument, not on the path given to the constructor. Because '?' is always
     * inserted, the host is expected to carry no query of its own.
     */
    public String appendQuery(String host) {
        ArrayList<NameValuePair> qs = createQueryDatas(context, gameId);
        ArrayList<NameValuePair> datas = createDatas(context);
        // If either list is null the game-id query data are not merged, and only datas goes to
        // encodeQs.
        if (datas != null && qs != null) {
            datas.addAll(qs);
        }
        String query = NetUtils.encodeQs(datas);
        // An empty encoded query yields null rather than a bare host with a trailing '?'.
        if (TextUtils.isEmpty(query)) {
            return null;
        } else {
            return new StringBuilder(host).append("?").append(query).toString();
        }
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        // Only the device id is added here.
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        return data;
    }
}
