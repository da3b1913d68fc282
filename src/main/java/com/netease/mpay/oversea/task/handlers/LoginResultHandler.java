/*
 * Defines the results a login flow produces and delivers each one to the launching activity or to
 * the app's MpayLoginCallback. Results are Serializable: finishWithResult puts one in an Intent
 * extra and uses its type's ordinal as the activity result code, and getResult reads it back on
 * the receiving side. handleIntentResult shows a cancel as an alert and passes every other type to
 * dispatchResult. With no callback, dispatchResult only finishes the activity with the result;
 * with one, it also reports success, failure, logout or dialog close, in some cases after an alert
 * or a help page.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.User;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertPresenter;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResultHandler {

    /**
     * Serializable because it travels as an Intent extra between activities.
     */
    static class Result implements Serializable {

        /**
         * type picks the cast in dispatchResult and the activity result code; scene decides the
         * failure code and whether a logout ends as onUserLogout.
         */
        ResultType type;
        BaseApiRequest.Scene scene;

        Result(ResultType type, BaseApiRequest.Scene scene) {
            this.type = type;
            this.scene = scene;
        }
    }

    /**
     * The one-argument constructor uses an ApiError with empty text, as back presses and user
     * cancels do; handleFailure then falls back to the default cancel text.
     */
    public static class CancelResult extends FailureResult {

        CancelResult(BaseApiRequest.Scene scene) {
            this(scene, new ApiError(""));
        }

        public CancelResult(BaseApiRequest.Scene scene, ApiError error) {
            super(ResultType.CANCEL, scene, error);
        }
    }

    /**
     * Its fields become the User passed to onLoginSuccess, with loginType converted through
     * getValue.
     */
    static class LoginSuccessResult extends Result {

        public String userId;
        public String accessToken;
        public String displayName;
        public LoginType loginType;
        public ArrayList<LoginType> accountTypes;

        /**
         * The constructor takes accessToken before userId, and callers pass the device key in that
         * slot. A null loginType becomes UNKNOWN so that getValue() in dispatchResult cannot
         * hit null.
         */
        LoginSuccessResult(BaseApiRequest.Scene scene, String accessToken, String userId, LoginType loginType, String displayName, ArrayList<LoginType> accountTypes) {
            super(ResultType.LOGIN_SUCCESS, scene);
            this.userId = userId;
            this.accessToken = accessToken;
            this.displayName = displayName;
            this.accountTypes = accountTypes;
            this.loginType = loginType == null ? LoginType.UNKNOWN : loginType;
        }
    }

    /**
     * error may be null; handleFailure checks for this before reading isNetError or reason.
     */
    static class FailureResult extends Result {

        public ApiError error;

        FailureResult(ResultType type, BaseApiRequest.Scene scene, ApiError error) {
            super(type, scene);
            this.error = error;
        }
    }

    static class LogoutResult extends FailureResult {

        LogoutResult(BaseApiRequest.Scene scene, ApiError error) {
            super(ResultType.LOGOUT, scene, error);
            // Side effect at construction: creating this result clears the MpayLoginManager state,
            // even if it is never dispatched.
            MpayLoginManager.getInstance().reset();
        }
    }

    /**
     * scene is always null; keepOpen decides whether handleCloseView reports the stored user or
     * null.
     */
    static class CloseViewResult extends Result {

        public boolean keepOpen;

        CloseViewResult() {
            super(ResultType.CLOSE_VIEW, null);
            keepOpen = false;
        }

        CloseViewResult(boolean keepOpen) {
            this();
            this.keepOpen = keepOpen;
        }
    }

    /**
     * The ordinal is the activity result code, so reordering the constants changes the codes the
     * receiving activity sees; CANCEL is 0, the same value as Activity.RESULT_CANCELED.
     */
    enum ResultType {
        CANCEL,
        LOGIN_SUCCESS,
        LOGOUT,
        CLOSE_VIEW,
    }

    /**
     * The constant's name, "RESULT", is the extra key used both to write and to read a result.
     */
    private enum ResultKey {
        RESULT,
    }



    private Activity activity;

    LoginResultHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only MpayActivity and MpayInterimActivity are finished with a result; for any other activity
     * this does nothing.
     */
    private void finishWithResult(Result result) {
        if((activity instanceof MpayActivity) || (activity instanceof MpayInterimActivity)) {
            Intent data = new Intent();
            data.putExtra(ResultKey.RESULT.name(), result);
            activity.setResult(result.type.ordinal(), data);
            activity.finish();
        }
    }

    /**
     * Reads the Intent extra first and falls back to the Bundle. A null intent, missing key or
     * failing cast gives null, and the last two are logged.
     */
    @Nullable
    public Result getResult(Intent data) {
        if (data == null) {
            return null;
        }
        try {
            Bundle bundle = data.getExtras();
            Result result = (Result) data.getSerializableExtra(ResultKey.RESULT.name());
            if (bundle != null) {
                if (result == null) {
                    result = (Result) bundle.getSerializable(ResultKey.RESULT.name());
                }
            }
            return result;
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        return null;
    }

    void finishActivity() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.finish();
    }

    /**
     * A CANCEL only shows its error alert and never reaches a callback; any other type goes
     * through dispatchResult with no callback of its own.
     */
    void handleIntentResult(Intent data, MpayLoginCallback callback) {
        Result result = getResult(data);
        if (result != null) {
            if (ResultType.CANCEL == result.type) {
                CancelResult failResult = (CancelResult) result;
                AlertPresenter.AlertBuilder.forApiError(activity, failResult.error, null).show();
            } else {
                dispatchResult(result, callback);
            }
        }
    }

    /**
     * Once finishWithResult has finished an Mpay activity, isFinishing is true, so later
     * dispatches return here and only the first outcome reaches the callback.
     */
    void dispatchResult(Result result, MpayLoginCallback callback) {
        if (result == null || activity == null || activity.isFinishing()) {
            return;
        }
        if (callback == null) {
            finishWithResult(result);
            return;
        }
        switch (result.type) {
            case LOGIN_SUCCESS: {
                // When the login response is not enabled, a help review page opens for the game
                // code, but the success is still finished and reported.
                if (!MpayLoginManager.getInstance().getLoginResponse().isEnabled) {
                    String gameCode = MpayLoginManager.getInstance().getGameCode();
                    String url = UrlRequest.HelpReviewRequest.buildUrl(activity, gameCode);
                    WebPageHandler.launch(activity, new HandlerArgs.AccountRequest(gameCode, url));
                }
                finishWithResult(result);
                LoginSuccessResult successResult = (LoginSuccessResult) result;
                // loginType cannot be null here, because the constructor maps null to UNKNOWN.
                callback.onLoginSuccess(new User(successResult.userId, successResult.displayName, successResult.loginType.getValue(), successResult.accessToken, toIntArray(successResult.accountTypes)));
                break;
            }
            case CANCEL: {
                CancelResult failResult = (CancelResult) result;
                handleFailure(failResult, callback);
                break;
            }
            case LOGOUT: {
                LogoutResult failResult = (LogoutResult) result;
                handleFailure(failResult, callback);
                break;
            }
            case CLOSE_VIEW: {
                CloseViewResult closeViewResult = (CloseViewResult) result;
                handleCloseView(closeViewResult, callback);
                break;
            }
            default:
                break;
        }
    }

    /**
     * With keepOpen, the stored user is reported only when the login record has a uid and access
     * token and the device record has a key. The key goes into the token slot of the User. For
     * example, a record without an access token reports null.
     */
    void handleCloseView(CloseViewResult closeViewResult, MpayLoginCallback callback) {
        finishWithResult(closeViewResult);
        if (closeViewResult.keepOpen) {
            String gameCode = MpayLoginManager.getInstance().getGameCode();
            ProviderRegistry providerRegistry = new ProviderRegistry(activity, gameCode);
            LoginInfo accountInfo = providerRegistry.getLoginProvider().getLoginInfo();
            ExtendedRecord record = new ProviderRegistry(activity, gameCode).getDeviceProvider().getRecord();
            if(accountInfo == null
                    || TextUtils.isEmpty(accountInfo.accessToken)
                    || TextUtils.isEmpty(accountInfo.uid)
                    || record == null
                    || TextUtils.isEmpty(record.key)) {
                callback.onDialogFinish(null);
            } else {
                callback.onDialogFinish(new User(accountInfo.uid, accountInfo.loginName, accountInfo.channel.getValue(), record.key, toIntArray(accountInfo.supportedChannels)));
            }
        } else {
            callback.onDialogFinish(null);
        }
    }

    /**
     * Outside the Mpay activities a TaskLauncher dialog reports ERR_NETWORK for net errors and
     * ERR_LOGIN_FAILED otherwise. Inside them, an alert is shown first, and the callback is called
     * only when that alert returns.
     */
    private void handleFailure(final FailureResult failResult, final MpayLoginCallback callback) {
        if (!(activity instanceof MpayActivity) && !(activity instanceof MpayInterimActivity)) {
            int errorCode = (failResult.error == null || !failResult.error.isNetError())
                    ? MpayLoginCallback.ERR_LOGIN_FAILED
                    : MpayLoginCallback.ERR_NETWORK;
            TaskLauncher.showErrorDialog(activity, null, errorCode, failResult.error, callback);
            return;
        }

        AlertPresenter builder = AlertPresenter.AlertBuilder.forApiError(activity, failResult.error, new AlertPresenter.Callback() {

            @Override
            public void onResult() {
                // A logout outside the LOGIN scene is reported as onUserLogout; a logout during
                // LOGIN falls through to onFailure.
                if (ResultType.LOGOUT == failResult.type && failResult.scene != BaseApiRequest.Scene.LOGIN) {
                    finishWithResult(failResult);
                    callback.onUserLogout();
                    return;
                }
                finishWithResult(failResult);
                int errorCode = MpayLoginCallback.ERR_LOGIN_FAILED;
                // Bind scenes take precedence: a network error in BIND_USER still reports
                // ERR_BIND_FAILED, while the same error in LOGIN reports ERR_NETWORK.
                if (BaseApiRequest.Scene.BIND_USER == failResult.scene
                        || BaseApiRequest.Scene.API_BIND == failResult.scene) {
                    errorCode = MpayLoginCallback.ERR_BIND_FAILED;
                } else if (failResult.error != null && failResult.error.isNetError()) {
                    errorCode = MpayLoginCallback.ERR_NETWORK;
                }
                String errorMsg = failResult.error != null ? failResult.error.reason : "";
                if (TextUtils.isEmpty(errorMsg)) {
                    int msgId = BaseApiRequest.Scene.BIND_USER == failResult.scene
                            || BaseApiRequest.Scene.API_BIND == failResult.scene ? R.string.netease_mpay_oversea__bind_error_cancel
                            : R.string.netease_mpay_oversea__login_error_cancel;
                    errorMsg = activity.getString(msgId);
                }
                callback.onFailure(errorCode, errorMsg);
            }
        });
        builder.show();
    }

    /**
     * Null or empty input gives an empty array, not null; otherwise each type's getValue is kept
     * in list order.
     */
    public static int[] toIntArray(ArrayList<LoginType> accountTypes) {
        int[] ret;
        if (accountTypes == null || accountTypes.isEmpty()) {
            return new int[0];
        }
        int size = accountTypes.size();
        ret = new int[size];
        for (int i = 0; i < size; ++i) {
            ret[i] = accountTypes.get(i).getValue();
        }
        return ret;
    }
}
