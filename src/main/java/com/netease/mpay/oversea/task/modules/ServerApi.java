/*
 * Runs one Request end to end: the request supplies the HTTP method, URL, headers, query and body
 * built from the held Activity and game id, FetchUrl performs the transfer, and the same request
 * parses the raw reply. A transfer failure becomes an ApiNetworkException whose ApiError keeps
 * FetchUrl's code, has no message and is flagged as a network error.
 */
package com.netease.mpay.oversea.task.modules;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;

public class ServerApi<Response> {
    private Activity activity;
    private String gameId;

    public ServerApi(Activity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    public Response fetch(Request<Response> request) throws ApiCallException {
        try {
            return request.parseResp(activity, FetchUrl.fetchUrl(request.getMethod(), request.getURL(), request.createHeaders(activity), request.createQueryDatas(activity, gameId), request.createDatas(activity), NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT));
        } catch (FetchUrl.FetchUrlException e) {
            throw new ApiCallException.ApiNetworkException(new ApiError(e.getCode(), null).setAsNetError());
        }
    }
}
