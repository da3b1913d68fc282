/*
 * Logs a stored account back in by running an AccountSyncTask and turning its outcome into a
 * result for the request's login callback. On success it rereads the saved login info, reports
 * that account's channel, and then starts an AccountRefresher for the same request and account.
 * Failures are reported as either a logout or a cancel.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.AccountSyncTask;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.handlers.HandlerArgs.CallbackRequest;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.refresh.AccountRefresher;

public class LoginHandler {
    protected Activity activity;

    protected CallbackRequest params;

    protected LoginInfo account;
    private LoginResultHandler dispatcher;

    public LoginHandler(Activity activity, CallbackRequest args, @NonNull LoginInfo account) {
        this.activity = activity;
        this.params = args;
        this.account = account;
        this.dispatcher = new LoginResultHandler(activity);
    }

    public static void start(Activity activity, CallbackRequest args, LoginInfo account) {
        LoginHandler handler = new LoginHandler(activity, args, account);
        handler.startLogin();
    }

    public void startLogin() {
        AccountSyncTask loginAccountLoader = new AccountSyncTask(activity, params.sessionId, account, new AccountTask.TaskCallback() {
            @Override
            public void onError(int errorCode, ApiError error) {
                // Codes that these checks treat as success or conflict end as a logout; every
                // other code is reported as a cancel carrying the error.
                if (ErrorUtils.isSuccessCode(errorCode) || ErrorUtils.isConflictCode(errorCode)) {
                    dispatcher.dispatchResult(new LoginResultHandler.LogoutResult(Scene.LOGIN, error), params.getCallback());
                } else {
                    dispatcher.dispatchResult(new LoginResultHandler.CancelResult(Scene.LOGIN, error), params.getCallback());
                }
            }

            @Override
            public void onResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
                ProviderRegistry providerRegistry = new ProviderRegistry(activity, LoginHandler.this.params.sessionId);
                // Rereads storage instead of reusing the passed account, so both the reported
                // channel and the refresher use the currently stored record.
                account = providerRegistry.getLoginProvider().getLoginInfo();
                dispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(Scene.LOGIN, accessToken, response.userId, account.channel, response.accountName, response.accountTypes), LoginHandler.this.params.getCallback());
                // The refresh starts only after the result has been dispatched.
                new AccountRefresher(activity, params, account).refresh();
            }
        });
        loginAccountLoader.execute();
    }
}
