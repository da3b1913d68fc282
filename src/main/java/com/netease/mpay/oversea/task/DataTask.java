/*
 * Layer between ApiTask and callers that want a DataCallback: onPostPerform always goes through
 * dispatchResult with the stored callback, which is wrapped in a ServerApiCallback for the base
 * result handling. Failure code 104 is handled here: the user is shown the error, and once they
 * acknowledge it a guest login in the switch-account scene runs, whose outcome arrives as onResult
 * or onError in place of the original failure.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.support.annotation.Nullable;

import com.netease.mpay.oversea.task.handlers.ErrorDialogHandler;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.handlers.MpayInterimActivity;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.widget.AlertPresenter;

public abstract class DataTask<Data> extends ApiTask {
    /**
     * onResult reports the login made by the account switch after error 104; onSuccess carries
     * this task's own data.
     */
    public interface DataCallback<Data> {
        void onSuccess(Data resp);
        void onResult(String uid, LoginResponse resp);
        void onError(int code, ApiError error);
    }

    protected DataCallback callback;

    protected DataTask(Activity activity, String gameId, @Nullable String accountName, DataCallback<Data> callback) {
        // No ServerApiCallback is passed up; results reach callers only through dispatchResult.
        super(activity, gameId, accountName, null);
        this.callback = callback;
    }

    @Override
    protected final void onPostPerform(DataStructure.StInfo info, ServerApiCallback callback) {
        dispatchResult(info, this.callback);
    }

    protected void dispatchResult(final DataStructure.StInfo<Data> info, final DataCallback<Data> callback) {
        super.onPostPerform(info, new ServerApiCallback<Data>() {
            @Override
            public void onSuccess(Data resp) {
                if (callback != null) {
                    callback.onSuccess(resp);
                }
            }

            void switchAccount(final DataCallback callback) {
                new GuestLoginTask(mActivity, mGameId, null, Scene.SWITCH_ACCOUNT, true, new AccountTask.TaskCallback() {
                    public void onResult(String uid, LoginResponse result, boolean reLogin) {
                        if (callback != null) {
                            callback.onResult(uid, result);
                        }
                    }

                    public void onError(int code, ApiError error) {
                        if (callback != null) {
                            callback.onError(code, error);
                        }
                    }
                }).execute();
            }

            @Override
            public void onFailure(int code, ApiError error) {
                if (104 == code) {
                    // The SDK's own activities show an in-place alert; any other host activity
                    // gets the separate error dialog of type 1001. Both start switchAccount only
                    // after the user has dealt with them.
                    if (mActivity instanceof MpayActivity || mActivity instanceof MpayInterimActivity) {
                        AlertPresenter.AlertBuilder.forApiError(mActivity, error,
                                new AlertPresenter.Callback() {
                                    @Override
                                    public void onResult() {
                                        switchAccount(callback);
                                    }
                                }).show();
                    } else {
                        TaskLauncher.showErrorDialogWithListener(mActivity, mGameId, 1001, error,
                                new ErrorDialogHandler.DismissCallback() {
                                    @Override
                                    public void onDismissed() {
                                        switchAccount(callback);
                                    }
                                });
                    }

                } else if (callback != null) {
                    callback.onError(code, error);
                }
            }
        });
    }
}
