/*
 * Binds a channel credential (channel id, channel token and channel type) to the signed-in account
 * on the server, then saves a merged login record. fetchData only delegates to fetchBindInfo. That
 * method calls the server first and reads the stored login second, so a failed call throws before
 * anything is saved. The new record mixes the stored uid, access token, login name and channel
 * with the user id, token and account types from the response. It also links to the old record as
 * previous.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UnbindRequest;
import com.netease.mpay.oversea.task.modules.response.AccountInfoResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class AccountBindTask extends DataTask<AccountInfoResponse> {

    private String channelId;
    private String channelToken;
    private LoginType channel;

    public AccountBindTask(final Activity activity, final String gameId,
                           final String channelId, final String channelToken, final LoginType channel,
                           final DataCallback<AccountInfoResponse> taskCallback) {
        super(activity, gameId, channelId, taskCallback);
        // The loading dialog is handed to DataTask as this task's progress indicator.
        super.setProgress(LoadingDialog.createProgressDialog(activity, false));
        this.channelId = channelId;
        this.channelToken = channelToken;
        this.channel = channel;
    }

    protected AccountInfoResponse fetchBindInfo(TaskContext context) throws ApiCallException {

        AccountInfoResponse response = new ServerApi<AccountInfoResponse>(mActivity, mGameId).fetch(
                new UnbindRequest(context.getAccount().key, channelId, channelToken, channel.getValue()));

        // A login record must already be stored, because its fields are read with no null check.
        LoginInfo previous = context.store.getLoginProvider().getLoginInfo();
        LoginInfo account = new LoginInfo.Builder(previous.uid, previous.accessToken, previous.loginName,
                response.getUserId(), previous.channel, response.getToken(), response.getAccountTypes())
                .setPrevious(previous).setPreviousChannel(channel).build();
        context.store.getLoginProvider().saveLoginInfo(account);

        return response;
    }

    @Override
    protected AccountInfoResponse fetchData(final TaskContext context) throws ApiCallException {
        return fetchBindInfo(context);
    }
}
