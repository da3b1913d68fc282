/*
 * Task that returns the game's login configuration, reusing a response handed in by the caller and
 * fetching it from the server only when none was given; icons are preloaded in either case.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.GameConfigRequest;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class UserInfoTask extends ApiTask {
    private LoginButtonsResponse cachedInfo;

    public UserInfoTask(Activity activity, String gameId, boolean quiet, LoginButtonsResponse info,
                        ServerApiCallback<LoginButtonsResponse> callback) {
        super(activity, gameId, null, callback);
        cachedInfo = info;
        if (quiet) {
            setQuiet();
        } else if (needsRefresh()) {
            setProgress(LoadingDialog.createProgressDialog(activity, false));
        }
    }

    private boolean needsRefresh() {
        ExtendedRecord account = new ProviderRegistry(mActivity, mGameId).getDeviceProvider().getRecord();
        return account == null || TextUtils.isEmpty(account.key) || cachedInfo == null;
    }

    protected LoginButtonsResponse fetchUserInfo(TaskContext context) throws ApiCallException {
        // A fetched response is kept in cachedInfo, so a later call on this task reuses it.
        if (cachedInfo == null) {
            ServerApi<LoginButtonsResponse> api = new ServerApi<>(mActivity, mGameId);
            cachedInfo = api.fetch(new GameConfigRequest(mActivity));
        }
        cachedInfo.preloadIcons(mActivity, mGameId);
        return cachedInfo;
    }

    @Override
    protected Object fetchData(TaskContext context) throws ApiCallException {
        return fetchUserInfo(context);
    }
}
