/*
 * Base class for login flows that answer errors with dialogs. onError picks a dialog by code: 2003
 * goes straight to the confirm dialog with the new-guest tip, and 10002 shows a retry dialog whose
 * cancel button leads into that same confirm dialog. Any other code goes to the subclass's
 * showError. Confirming runs a silent LOGIN task with the request's session and callback and then
 * finishes the activity, while cancelling calls cancel. Subclasses supply retry, cancel, showError
 * and onLoginResult, and the remaining FlowListener methods.
 */
package com.netease.mpay.oversea.task.handlers.flow;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.widget.AlertPresenter;

public abstract class RetryHandler implements FlowListener {
    protected Activity activity;
    protected HandlerArgs.CallbackRequest request;
    protected LoginInfo userInfo;
    protected String channelName;

    public RetryHandler(Activity activity, HandlerArgs.CallbackRequest request, String channelName, LoginInfo userInfo) {
        this.activity = activity;
        this.request = request;
        this.channelName = channelName;
        this.userInfo = userInfo;
    }

    /**
     * When no guid is given, it falls back to the key stored by DeviceProvider for this session.
     * Both the guid and the uid may end up null in the help URL.
     */
    private String buildFaqUrl(String guid, int recoverType) {
        if (TextUtils.isEmpty(guid)) {
            ExtendedRecord loaderRecord = new DeviceProvider(activity, request.sessionId).getRecord();
            guid = null != loaderRecord ? loaderRecord.key : null;
        }
        // Every caller in this class passes recoverType 1.
        return UrlRequest.HelpClientRequest.buildUrl(activity, request.sessionId, guid, null != userInfo ? userInfo.uid : null, recoverType);
    }

    @Override
    public void onError(int errorCode, ApiError error) {
        // For 2003 the incoming error is not shown; its message is replaced by the new-guest tip,
        // and showConfirmDialog adds the help link.
        if (2003 == errorCode) {
            StringBuilder sb = new StringBuilder();
            sb.append(activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips));
            showConfirmDialog(new ApiError(sb.toString()));
        } else if (10002 == errorCode) {
            showRetryDialog(error);
        } else {
            showError(error);
        }
    }

    abstract protected void retry();

    abstract protected void cancel();

    abstract protected void showError(ApiError error);

    abstract protected void onLoginResult(String accessToken, LoginResponse response);

    /**
     * The retry button calls the subclass's retry. The cancel button does not call cancel; it
     * opens the confirm dialog, so the user still chooses there between logging in and cancelling.
     * The help link is the error's own faqUrl.
     */
    protected void showRetryDialog(ApiError error) {
        String confirmRetry = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
        String confirmCancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
        AlertPresenter.AlertBuilder.cancelableDialog(
                activity,
                error.reason,
                confirmRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry();
                    }
                },
                confirmCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips));
                        // This new error hides the method's parameter; its faqUrl is filled in by
                        // showConfirmDialog.
                        ApiError error = new ApiError(sb.toString());
                        showConfirmDialog(error);
                    }
                },
                error.faqUrl
        ).show();
    }

    /**
     * The accessToken parameter is used as the guid for the help link. The message itself formats
     * channelName twice.
     */
    protected void showAccountChanged(String accessToken, LoginResponse response) {
        String faqUrl = buildFaqUrl(accessToken, 1);
        String message = activity.getString(R.string.netease_mpay_oversea__login_account_changed, channelName, channelName);
        String confirmOk = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
        String confirmRetry = activity.getString(R.string.netease_mpay_oversea__confirm_retry);
        AlertPresenter.AlertBuilder.dialog(
                activity,
                message,
                confirmOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming accepts the changed account by passing the captured token and
                        // response to onLoginResult, while the retry button starts the flow again
                        // through retry.
                        onLoginResult(accessToken, response);
                    }
                },
                confirmRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        retry();
                    }
                },
                faqUrl
        ).show();
    }

    /**
     * Overwrites the given error's faqUrl with a help link built from the session's stored device
     * key, so the caller's ApiError is changed. The sure button calls finishWithLogin and the
     * cancel button calls cancel.
     */
    protected void showConfirmDialog(ApiError error) {
        error.faqUrl = buildFaqUrl(null, 1);
        String confirmRetry = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
        String confirmCancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
        AlertPresenter.AlertBuilder.cancelableDialog(
                activity,
                error.reason,
                confirmRetry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishWithLogin();
                    }
                },
                confirmCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                },
                error.faqUrl
        ).show();

    }

    /**
     * Starts a silent task in the LOGIN scene with the same session and the original callback, so
     * its outcome reaches the caller's callback, then finishes the activity unless it is already
     * finishing.
     */
    protected void finishWithLogin() {
        TaskLauncher.runSilentTask(
                activity,
                new HandlerArgs.CallbackRequest(
                        this.request.sessionId, BaseApiRequest.Scene.LOGIN, this.request.getCallback()
                )
        );
        if (null != activity && !activity.isFinishing())
            activity.finish();
    }
}
