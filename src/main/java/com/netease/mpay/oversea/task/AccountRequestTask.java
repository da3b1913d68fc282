/*
 * Sends a DmmLoginRequest built from a DMM token, a scene and a token, and leaves running and
 * delivery to the inherited AccountTask flow. It returns the server's LoginResponse and saves no
 * login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.DmmLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class AccountRequestTask extends AccountTask {

    private String dmmToken;
    private Scene scene;
    private String token;

    public AccountRequestTask(Activity activity, String gameId, String dmmToken, Scene scene, String token, TaskCallback listener) {
        // Passes scene != Scene.LOGIN in the slot where DmmAuthTask passes hasCache, so
        // Scene.LOGIN gives false and every other scene gives true; no third value is passed and
        // the fourth flag is false.
        super(activity, gameId, null, false, scene != Scene.LOGIN, listener);
        this.dmmToken = dmmToken;
        this.scene = scene;
        this.token = token;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new DmmLoginRequest(ctx.config.key, dmmToken, null, null, scene, token));
    }

}
