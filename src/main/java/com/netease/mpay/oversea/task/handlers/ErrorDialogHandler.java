/*
 * Shows an API error in a dialog inside an Activity started by launchErrorInternal, then returns
 * the error through result code 10005 and the optional callbacks. Callbacks cannot travel in an
 * Intent, so they are kept in static maps keyed by hashCode, the keys are put in extras, and
 * onCreate removes them again by key. When the dialog reports its result, the login callback gets
 * the failure, the dismiss callback is told, the result intent is set and the activity finishes; a
 * missing error skips the dialog and finishes at once.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.widget.AlertPresenter;

import java.util.HashMap;

/**
 * 错误提示对话框的handler
 */
public class ErrorDialogHandler extends ActivityHandler {

    /**
     * Shared across instances: an entry stays until an onCreate removes it, and two callbacks with
     * equal hashCode share one key, so the later replaces the earlier.
     */
    private static HashMap<Integer, MpayLoginCallback> callbacks = new HashMap<Integer, MpayLoginCallback>();
    private static HashMap<Integer, DismissCallback> dialogCallbacks = new HashMap<Integer, DismissCallback>();
    private String gameId;
    private MpayLoginCallback loginCallback;
    private DismissCallback dialogCallback;

    public static void launchError(Activity activity, String gameId, int errorCode, ApiError error, MpayLoginCallback callback) {
        launchErrorInternal(activity, gameId, errorCode, error, callback, null);
    }

    public static void launchErrorWithCallback(Activity activity, String gameId, int errorCode, ApiError error, DismissCallback dismissCallback) {
        launchErrorInternal(activity, gameId, errorCode, error, null, dismissCallback);
    }

    private static void launchErrorInternal(Activity activity, String gameId, int errorCode, ApiError error, MpayLoginCallback callback, DismissCallback dismissCallback) {
        Intent intent = new Intent();
        intent.putExtra("error_code", errorCode);
        intent.putExtra("api_error", error);
        if (!TextUtils.isEmpty(gameId))
            intent.putExtra("game_id", gameId);
        if (callback != null) {
            callbacks.put(callback.hashCode(), callback);
            intent.putExtra("callback_id", callback.hashCode());
        }
        if (dismissCallback != null) {
            dialogCallbacks.put(dismissCallback.hashCode(), dismissCallback);
            intent.putExtra("dialog_callback_id", dismissCallback.hashCode());
        }
        MpayActivity.launchErrorDialog(activity, intent, -1);
    }

    public interface DismissCallback {
        void onDismissed();
    }

    public ErrorDialogHandler(Activity activity) {
        super(activity);
    }

    private void showErrorDialog(final int errorCode, final ApiError error) {
        AlertPresenter.AlertBuilder.forApiError(activity, error, new AlertPresenter.Callback() {
            @Override
            public void onResult() {
                if (loginCallback != null) {
                    // error.reason is read at dismissal, after onCreate may have replaced it with
                    // the localized text.
                    loginCallback.onFailure(errorCode, error.reason);
                }
                if (dialogCallback != null) {
                    dialogCallback.onDismissed();
                }
                Intent data = new Intent();
                data.putExtra("ERROR_RESULT_MSG", error.reason);
                data.putExtra("ERROR_RESULT_CODE", errorCode);
                activity.setResult(10005, data);
                finishActivity();
            }
        }).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        // -1 means no callback was registered; removing the entry keeps a later launch from
        // picking it up.
        int callbackId = intent.getIntExtra("callback_id", -1);
        if (callbackId != -1) {
            loginCallback = callbacks.remove(callbackId);
        }
        int dialogCallbackId = intent.getIntExtra("dialog_callback_id", -1);
        if (dialogCallbackId != -1) {
            this.dialogCallback = dialogCallbacks.remove(dialogCallbackId);
        }

        gameId = intent.getStringExtra("game_id");

        ApiError error = (ApiError) intent.getSerializableExtra("api_error");
        if (error != null) {
            // A reason resource id other than -1 replaces the reason with localized text plus code
            // before the dialog is shown.
            int resId = error.getReasonId();
            if (resId != -1) {
                error.reason = new ErrorMessage.MessageBuilder(gameId).setTextResource(activity, resId).setCode(activity, error.getCode()).build().getValue();
            }
            showErrorDialog(intent.getIntExtra("error_code", MpayLoginCallback.ERR_UNKNOWN), error);
        } else {
            // Without an error, the incoming intent itself is returned as the result data.
            activity.setResult(10005, intent);
            finishActivity();
        }
    }
}
