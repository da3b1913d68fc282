/*
 * Sends a LineLoginRequest built from an access token, a login platform, a scene and a token, and
 * returns the server's LoginResponse without saving a login record itself.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.LineLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class PlatformLoginTask extends AccountTask {

    private String accessToken;
    private Scene scene;
    private String token;
    private LoginType platform;

    public PlatformLoginTask(Activity activity, String gameId, String accessToken, LoginType platform, Scene scene, String token, TaskCallback listener) {
        // The fifth argument is true for any scene other than Scene.LOGIN; the third argument is
        // null and the fourth is false.
        super(activity, gameId, null, false, scene != Scene.LOGIN, listener);
        this.accessToken = accessToken;
        this.scene = scene;
        this.token = token;
        this.platform = platform;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        // The two fields after the access token are sent as null, and platform is passed on as
        // given.
        return (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new LineLoginRequest(ctx.config.key, accessToken, null, null, platform, scene, token));
    }
}
