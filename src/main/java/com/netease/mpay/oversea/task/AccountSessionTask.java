/*
 * Sends a FacebookLoginRequest built from a Facebook uid, a token, a scene and extra data, and
 * returns the server's LoginResponse. Unlike FacebookAuthTask, it saves no login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.FacebookLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class AccountSessionTask extends AccountTask {

    private String fbUid;
    private String token;
    private Scene scene;
    private String extraData;

    public AccountSessionTask(Activity activity, String gameId, String fbUid, String token, Scene scene, String extraData, TaskCallback listener) {
        // The fifth argument is false only for Scene.LOGIN and sits where FacebookAuthTask passes
        // hasCache; the third argument is null and the fourth is false.
        super(activity, gameId, null, false, scene != Scene.LOGIN, listener);
        this.fbUid = fbUid;
        this.token = token;
        this.scene = scene;
        this.extraData = extraData;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        // appId and clientId are sent as null.
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new FacebookLoginRequest(ctx.config.key, fbUid, token, null, null, scene, extraData));
    }

}
