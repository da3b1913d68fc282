/*
 * Sends a GoogleLoginRequest built from an auth code, a scene and a token, and returns the
 * server's LoginResponse; this method saves no login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.GoogleLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class GuestTokenTask extends AccountTask {
    private String authCode;
    private Scene scene;
    private String token;

    public GuestTokenTask(Activity activity, String gameId, String authCode, Scene scene, String token, TaskCallback listener) {
        // Both flags are fixed false whatever the scene, unlike the sibling request tasks that
        // derive the fifth argument from the scene.
        super(activity, gameId, null, false, false, listener);
        this.authCode = authCode;
        this.scene = scene;
        this.token = token;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        // appId and extra are sent as null, so only the auth code, scene and token reach the
        // request.
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new GoogleLoginRequest(ctx.config.key, scene, authCode, null, null, token));
    }
}
