/*
 * Logs in through the server with Facebook credentials and records the result locally as a
 * FACEBOOK login. fetchAccount sends the request and reads the login record stored earlier. It
 * builds a new record linked to that one and carrying the Facebook uid and session token, and
 * saves it through the request context's store. The record's channel is then copied onto the
 * response for the caller.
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
import com.netease.mpay.oversea.task.modules.request.FacebookLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class FacebookAuthTask extends AccountTask {

    private String fbUid;
    private String sessionToken;
    private String appId;
    private String clientId;
    private Scene scene;
    private String extraData;

    public FacebookAuthTask(Activity activity, String gameId, String fbUid, String sessionToken, String appId,
                            String clientId, Scene scene, String extraData, boolean hasCache, TaskCallback listener) {
        // appId is the third argument, and the fourth is true only when appId and clientId are
        // both non-empty; for example, appId "a" with clientId null gives false.
        super(activity, gameId, appId, !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(clientId), hasCache, listener);
        this.fbUid = fbUid;
        this.sessionToken = sessionToken;
        this.appId = appId;
        this.clientId = clientId;
        this.scene = scene;
        this.extraData = extraData;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        LoginResponse lr = (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new FacebookLoginRequest(ctx.config.key, fbUid, sessionToken, appId, clientId, scene, extraData));
        ProviderRegistry registry = new ProviderRegistry(mActivity, mGameId);
        // Read before the save below, so the new record can link to the earlier one.
        LoginInfo prevLoginInfo = registry.getLoginProvider().getLoginInfo();
        // The Facebook uid and session token are kept in the record as FacebookCredentials extras,
        // together with the previous record and the scene as request type.
        LoginInfo newLoginInfo = new LoginInfo.Builder(lr.userId, lr.avatarUrl, lr.accountName, lr.token, LoginType.FACEBOOK, lr.gameId, lr.accountTypes)
                .setPrevious(prevLoginInfo).setExtras(new LoginInfo.FacebookCredentials(fbUid, sessionToken)).setRequestType(scene).build();
        ctx.store.getLoginProvider().saveLoginInfo(newLoginInfo);
        lr.accountType = newLoginInfo.channel;
        return lr;
    }
}
