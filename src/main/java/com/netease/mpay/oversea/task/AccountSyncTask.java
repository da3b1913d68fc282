/*
 * Logs a stored account in again with its saved access token, uid and channel, then saves the
 * fresh record the server returns. The constructor hands account.uid to AccountTask with both
 * flags false. fetchAccount builds the new LoginInfo from the response but keeps the original
 * channel and auto-login setting, and links the old record as previous.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.SdkTokenLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class AccountSyncTask extends AccountTask {
    private final LoginInfo account;

    public AccountSyncTask(final Activity activity, final String gameId, @NonNull final LoginInfo account,
            final TaskCallback taskCallback) {
        super(activity, gameId, account.uid, false, false, taskCallback);
        this.account = account;
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext context) throws ApiCallException {
        LoginResponse response = new ServerApi<LoginResponse>(mActivity, mGameId).fetch(new SdkTokenLoginRequest(
                context.config.key, account.accessToken, account.uid,account.channel));

        // This local shadows the field, so this.account below is always the record passed to the
        // constructor.
        LoginInfo account = new LoginInfo.Builder(response.userId,
                response.avatarUrl, response.accountName, response.token, this.account.channel, response.gameId,response.accountTypes)
                .setPrevious(this.account).build();
        // autoLogin is copied outside the builder, so the user's auto-login choice survives the
        // sync.
        account.autoLogin = this.account.autoLogin;
        context.store.getLoginProvider().saveLoginInfo(account);
        // Tells callers which channel the synced account uses.
        response.accountType = account.channel;

        return response;
    }
}
