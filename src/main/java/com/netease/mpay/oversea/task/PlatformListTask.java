/*
 * Fetches the accounts bound to a user and keeps the stored login record in step with them.
 * fetchData delegates to fetchPlatforms, which sends a UserInfoRequest keyed by the account loaded
 * from the task context. When the checked platform is not among the bound types, it rebuilds the
 * stored record from the previous one plus the response. It then takes the rebuilt record's
 * channel as its platform.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UserInfoRequest;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.ArrayList;

public class PlatformListTask extends DataTask<BoundAccountsResponse> {

    private String userId;
    private String token;
    private LoginType platform;

    public PlatformListTask(Activity activity, String gameId, String userId, String token, LoginType platformToCheckOut, boolean cleanSession, DataCallback<BoundAccountsResponse> callback) {
        super(activity, gameId, userId, callback);

        if (cleanSession) {
            super.setProgress(LoadingDialog.createProgressDialog(activity, false));
        }

        // A null platform is replaced by LoginType.UNKNOWN before the bound-account check compares
        // against it.
        this.platform = platformToCheckOut == null ? LoginType.UNKNOWN : platformToCheckOut;
        this.userId = userId;
        this.token = token;
        // Quiet mode makes execute() run the fetch on a plain thread and post the result to the UI
        // thread.
        setQuiet();
    }

    protected BoundAccountsResponse fetchPlatforms(TaskContext context) throws ApiCallException {
        BoundAccountsResponse response = (BoundAccountsResponse) new ServerApi<>(mActivity, mGameId).fetch(new UserInfoRequest(context.loadAccount().key, userId, token));

        // For example, bound {FACEBOOK, GOOGLE} with platform GOOGLE leaves the record alone,
        // while platform UNKNOWN, or no bound accounts at all, leads to a rebuild. The previous
        // record's fields are read directly, so a stored record is expected.
        if (response.boundAccounts.size() == 0 || !response.boundAccounts.containsKey(platform)) {
            ProviderRegistry registry = new ProviderRegistry(mActivity, mGameId);
            LoginInfo prevLoginInfo = registry.getLoginProvider().getLoginInfo();

            ArrayList<LoginType> res = new ArrayList<LoginType>(response.boundAccounts.keySet());
            // With nothing bound, GUEST becomes the only account type, so the list passed to the
            // builder always has at least one entry.
            if (res.isEmpty()) {
                res.add(LoginType.GUEST);
            }
            LoginInfo newInfo = new LoginInfo.Builder(prevLoginInfo.uid, prevLoginInfo.accessToken, prevLoginInfo.loginName, prevLoginInfo.email, prevLoginInfo.channel, response.accountsJson, res)
                    .setPrevious(prevLoginInfo).build();
            context.store.getLoginProvider().saveLoginInfo(newInfo);

            // Later fetches by this task compare against the saved record's channel.
            platform = newInfo.channel;
        }

        return response;
    }

    @Override
    protected BoundAccountsResponse fetchData(TaskContext context) throws ApiCallException {
        return fetchPlatforms(context);
    }
}
