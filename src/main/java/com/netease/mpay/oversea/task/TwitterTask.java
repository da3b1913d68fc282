/*
 * Logs in or refreshes an account through the LoginType.TWITTER channel. It sends the auth code,
 * access token, open id and client id to the server together with the scene name, then saves the
 * returned account. The constructor tells AccountTask two things: whether a token pair is present
 * (access token and open id both non-empty) and whether the scene is neither LOGIN nor REFRESH.
 * fetchAccount reads the currently stored record through a new ProviderRegistry so it can be
 * linked as previous. It then saves the new record through the context's store.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.TwitterLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

import java.util.Locale;

public class TwitterTask extends AccountTask {

    private String clientId;
    private String authCode;
    private String accessToken;
    private String openId;
    private BaseApiRequest.Scene scene;

    public TwitterTask(final Activity activity, final String gameId,
                       final String authCode,
                       final String clientId, final String accessToken, final String openId,
                       final BaseApiRequest.Scene scene,
                       final TaskCallback taskCallback) {
        // The access token, which may be null, is passed in the position where AccountSyncTask
        // passes a uid.
        super(activity, gameId, accessToken,
                !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(openId),
                scene != BaseApiRequest.Scene.LOGIN && scene != BaseApiRequest.Scene.REFRESH,
                taskCallback);
        this.authCode = authCode;
        this.accessToken = accessToken;
        this.openId = openId;
        this.clientId = clientId;
        this.scene = scene;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext context) throws ApiCallException {
        LoginResponse response = new ServerApi<LoginResponse>(mActivity, mGameId).fetch(new TwitterLoginRequest(
                context.config.key, scene.name().toLowerCase(Locale.US), authCode, accessToken, openId, clientId));

        // Read before saveLoginInfo runs, so previous is the record about to be replaced.
        LoginInfo previous = new ProviderRegistry(mActivity, mGameId).getLoginProvider().getLoginInfo();
        LoginInfo account = new LoginInfo.Builder(response.userId,
                response.avatarUrl, response.accountName, response.token, LoginType.TWITTER, response.gameId,response.accountTypes)
                .setPrevious(previous).setRequestType(scene).build();
        context.store.getLoginProvider().saveLoginInfo(account);
        response.accountType = account.channel;

        return response;
    }
}
