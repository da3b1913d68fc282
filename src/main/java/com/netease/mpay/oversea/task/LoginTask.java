/*
 * Account task that signs in with the device key plus the given user, account, token and login
 * type, then stores the result as the current login. The saved record links the previously stored
 * login, and the response is tagged with that record's channel before AccountTask reports it.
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
import com.netease.mpay.oversea.task.modules.request.LineLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class LoginTask extends AccountTask {
    private LoginType loginType;
    private String userName;
    private String accountName;
    private String token;
    private Scene scene;
    private String deviceId;

    public LoginTask(Activity activity, String gameId, String userName, LoginType loginType,
                     String accountName, String token, Scene scene, String deviceId, boolean needProgress, TaskCallback listener) {
        // hasAccount is true only when both the account name and the token are non-empty.
        super(activity, gameId, accountName,
                !TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(token), needProgress, listener);
        this.userName = userName;
        this.accountName = accountName;
        this.token = token;
        this.scene = scene;
        this.deviceId = deviceId;
        this.loginType = loginType;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext context) throws ApiCallException {
        LoginResponse resp = new ServerApi<LoginResponse>(mActivity, mGameId).fetch(new LineLoginRequest(context.config.key, userName, accountName, token, loginType, scene, deviceId));

        // Read before saveLoginInfo, so setPrevious links the login being replaced rather than the
        // new one.
        LoginInfo last = new ProviderRegistry(mActivity, mGameId).getLoginProvider().getLoginInfo();
        LoginInfo account = new LoginInfo
                .Builder(resp.userId, resp.avatarUrl, resp.accountName, resp.token, loginType, resp.gameId, resp.accountTypes)
                .setPrevious(last).setRequestType(scene).build();
        context.store.getLoginProvider().saveLoginInfo(account);
        // Taken from the built record so callers see the channel that was actually stored.
        resp.accountType = account.channel;
        return resp;
    }
}
