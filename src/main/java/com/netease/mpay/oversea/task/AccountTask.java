/*
 * Base for account tasks that run a login-style request and report to a TaskCallback. In the
 * background, fetchData passes the TaskContext to fetchAccountResponse, which builds a
 * RequestContext, remembers the device record key and calls the subclass's fetchAccount. Back on
 * the result side, dispatchResult replaces DataTask's callback with an adapter that forwards
 * success, account-switch and error outcomes to listener and adds the visitor flag.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

public abstract class AccountTask extends DataTask<LoginResponse> {
    protected boolean hasAccount;
    protected TaskCallback listener;
    private String userId;

    public interface TaskCallback {
        void onResult(String uid, LoginResponse result, boolean visitor);

        void onError(int code, ApiError error);
    }

    protected AccountTask(Activity activity, String gameId, @Nullable String accountName, boolean hasAccount,
                          boolean needProgress, TaskCallback listener) {
        // The account name becomes ApiTask's accountId, the user a recoverable expiry logs out; no
        // DataCallback is kept because dispatchResult reports to listener.
        super(activity, gameId, accountName, null);
        this.hasAccount = hasAccount;
        this.listener = listener;
        if (needProgress) {
            super.setProgress(LoadingDialog.createProgressDialog(activity, false));
        }
    }

    public class RequestContext {
        protected ExtendedRecord config;
        protected ProviderRegistry store;
        protected ServerApi<LoginResponse> api;

        /**
         * getAccount throws the login-expired exception when the device record or its key is
         * missing, so a RequestContext only exists for a registered device.
         */
        RequestContext(TaskContext context) throws ApiCallException {
            store = context.store;
            api = new ServerApi<LoginResponse>(mActivity, mGameId);
            config = context.getAccount();
        }
    }

    protected abstract LoginResponse fetchAccount(RequestContext context) throws ApiCallException;

    protected final LoginResponse fetchAccountResponse(TaskContext context) throws ApiCallException {
        RequestContext requestContext = new RequestContext(context);
        // Set on the background thread for onSuccess to use; it is the device record key, not a
        // user id returned by the server.
        userId = requestContext.config.key;
        return fetchAccount(requestContext);
    }

    @Override
    protected final void dispatchResult(final DataStructure.StInfo<LoginResponse> info, DataCallback<LoginResponse> callback) {
        // The callback argument is ignored; with a null listener every outcome is dropped.
        super.dispatchResult(info, new DataCallback<LoginResponse>() {
            @Override
            public void onError(int code, ApiError error) {
                if (listener != null) {
                    listener.onError(code, error);
                }
            }

            @Override
            public void onSuccess(LoginResponse resp) {
                if (listener != null) {
                    // Visitor only when the list holds exactly one entry and it is GUEST: [GUEST]
                    // gives true, while [GUEST, another type] or a null list gives false.
                    boolean visitorIntended = resp.accountTypes != null && resp.accountTypes.size() == 1
                            && resp.accountTypes.contains(LoginType.GUEST);
                    listener.onResult(userId, resp, visitorIntended);
                }
            }

            @Override
            public void onResult(String uid, LoginResponse resp) {
                if (listener != null) {
                    // Reached through DataTask's account switch after error 104, which runs a
                    // guest login, so this result is always flagged as visitor.
                    listener.onResult(uid, resp, true);
                }
            }
        });
    }

    @Override
    protected Object fetchData(TaskContext context) throws ApiCallException {
        return fetchAccountResponse(context);
    }

}
