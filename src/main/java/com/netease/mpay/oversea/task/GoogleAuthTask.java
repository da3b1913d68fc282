/*
 * Logs in through the server with a Google auth code and records the result locally as a GOOGLE
 * login. fetchAccount sends the request and reads the login record stored earlier. It builds a new
 * record linked to that one and tagged with the scene, and saves it through the request context's
 * store. The response's accountType then takes the record's channel.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.GoogleLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class GoogleAuthTask extends AccountTask {

    private String authCode;
    private String appId;
    private String extra;
    private String sessionToken;
    private Scene scene;

    public GoogleAuthTask(Activity activity, String gameId, String authCode, String sessionToken, String appId, String extra, Scene scene, TaskCallback listener) {
        // The fifth argument is always false here. The fourth is true only when appId and extra
        // are both non-empty; for example, appId "a" with extra "" gives false.
        super(activity, gameId, appId, !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(extra), false, listener);
        this.authCode = authCode;
        this.appId = appId;
        this.extra = extra;
        this.sessionToken = sessionToken;
        this.scene = scene;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        LoginResponse lr = (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new GoogleLoginRequest(ctx.config.key, scene, authCode, appId, extra, sessionToken));
        ProviderRegistry registry = new ProviderRegistry(mActivity, mGameId);
        // The earlier record is read before the save below, so the new record can link to it as
        // its previous entry.
        LoginInfo prevLoginInfo = registry.getLoginProvider().getLoginInfo();
        LoginInfo newLoginInfo = new LoginInfo.Builder(lr.userId, lr.avatarUrl, lr.accountName, lr.token, LoginType.GOOGLE, lr.gameId, lr.accountTypes)
                .setPrevious(prevLoginInfo).setRequestType(scene).build();
        ctx.store.getLoginProvider().saveLoginInfo(newLoginInfo);
        lr.accountType = newLoginInfo.channel;
        return lr;
    }
}
