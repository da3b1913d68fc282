/*
 * Sends an AmazonLoginRequest built from an access token, a scene and a token, and returns the
 * server's LoginResponse without saving a login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.AmazonLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class AccountTokenTask extends AccountTask {

    private String accessToken;
    private Scene scene;
    private String token;

    public AccountTokenTask(Activity activity, String gameId, String accessToken, Scene scene, String token, TaskCallback listener) {
        // Unlike the sibling request tasks, this one passes the token itself as the third
        // argument; the fifth is true for every scene but Scene.LOGIN, where AmazonAuthTask passes
        // hasCache.
        super(activity, gameId, token, false, scene != Scene.LOGIN, listener);
        this.accessToken = accessToken;
        this.scene = scene;
        this.token = token;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new AmazonLoginRequest(ctx.config.key, accessToken, null, null, scene, token));
    }

}
