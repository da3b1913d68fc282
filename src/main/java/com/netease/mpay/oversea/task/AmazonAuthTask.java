/*
 * Logs in through the server with Amazon credentials and records the result locally as an AMAZON
 * login. fetchAccount sends the request and reads the login record stored earlier. It builds a new
 * record linked to that one and saves it through the request context's store. It then copies the
 * new record's channel onto the response, so the caller sees that value.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.AmazonLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class AmazonAuthTask extends AccountTask {

    private String userName;
    private String loginToken;
    private String extraData;
    private Scene requestType;
    private String channel;

    public AmazonAuthTask(Activity activity, String gameId, String userName, String loginToken, String extraData, Scene requestType, String channel, boolean hasCache, TaskCallback listener) {
        // The fourth argument is true only when loginToken and extraData are both non-empty; for
        // example, loginToken "t" with extraData null gives false.
        super(activity, gameId, loginToken, !TextUtils.isEmpty(loginToken) && !TextUtils.isEmpty(extraData), hasCache, listener);
        this.userName = userName;
        this.loginToken = loginToken;
        this.extraData = extraData;
        this.requestType = requestType;
        this.channel = channel;
        this.listener = listener;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        LoginResponse lr = (LoginResponse) new ServerApi<>(mActivity, mGameId).fetch(new AmazonLoginRequest(ctx.config.key, userName, loginToken, extraData, requestType, channel));
        ProviderRegistry registry = new ProviderRegistry(mActivity, mGameId);
        // The earlier record is read here, before the save below, so the new record can link to it
        // as its previous entry.
        LoginInfo prevLoginInfo = registry.getLoginProvider().getLoginInfo();

        LoginInfo newInfo = new LoginInfo.Builder(lr.userId, lr.avatarUrl, lr.accountName, lr.token, LoginType.AMAZON, lr.gameId, lr.accountTypes)
                .setPrevious(prevLoginInfo).setRequestType(requestType).build();
        ctx.store.getLoginProvider().saveLoginInfo(newInfo);
        // The response's accountType is overwritten with the channel held by the record just
        // built.
        lr.accountType = newInfo.channel;
        return lr;
    }

}
