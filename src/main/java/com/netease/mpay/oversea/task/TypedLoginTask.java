/*
 * Sends a TwitterLoginRequest built from an auth credential, a scene and a token, and returns the
 * server's LoginResponse without saving a login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.TwitterLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class TypedLoginTask extends AccountTask {

    private String authCredential;
    private Scene scene;
    private String token;

    public TypedLoginTask(Activity activity, String gameId, String authCredential, String token, Scene scene, TaskCallback listener) {
        // The fifth argument is false only for Scene.LOGIN; the third argument is null and the
        // fourth is false.
        super(activity, gameId, null, false, scene != Scene.LOGIN, listener);
        this.authCredential = authCredential;
        this.token = token;
        this.scene = scene;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        // The scene is sent as its lowercased enum name, for example "login" for Scene.LOGIN, and
        // the two middle fields are null.
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new TwitterLoginRequest(ctx.config.key, scene.name().toLowerCase(), authCredential, null, null, token));
    }

}
