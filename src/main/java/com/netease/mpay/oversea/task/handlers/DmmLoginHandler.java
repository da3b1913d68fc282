/*
 * Drives a sign-in through the DmmOlgId SDK singleton inside a hosting activity, and turns the
 * outcome into a login, cancel or logout result sent through resultDispatcher. onCreate reads the
 * request from the intent. It then either publishes an internal session, when a stored DMM account
 * and an SDK login already exist, or starts a fresh SDK login. The chain runs from publishSession
 * to fetchOlgId, then to executeLoginTask or to the retry handler's executeRetry, and
 * onActivityResult re-enters it by request code. The fields request, account, loginConfig,
 * needsRelogin and retryCallback are set in onCreate and steer every later callback.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dmm.android.sdk.olgid.DmmGetOlgIdCallback;
import com.dmm.android.sdk.olgid.DmmGetOlgIdProgress;
import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.DmmOlgIdAccessTokenCallback;
import com.dmm.android.sdk.olgid.DmmOlgIdResult;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.AccountRequestTask;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.DmmAuthTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.LoadingDialog;

public class DmmLoginHandler extends ActivityHandler {

    /**
     * Deserialized from the "data" extra in onCreate; result dispatches use its loginType and
     * callback.
     */
    private HandlerArgs.CallbackRequest request;
    /**
     * Stored login info read in onCreate; may be null, and its uid feeds the help URL, the auth
     * task and the retry handler.
     */
    private LoginInfo account;
    /**
     * Login response from MpayLoginManager; supplies the DMM id passed to getOlgId.
     */
    private LoginButtonsResponse loginConfig;
    /**
     * Set to true only when onCreate takes the session-reuse path; it allows one failure to
     * trigger a fresh login, and startDmmLogin clears it.
     */
    private boolean needsRelogin;
    /**
     * Non-null only under the speed-test condition in onCreate; when set, login errors and the OLG
     * ID result go to the retry handler instead of the normal path.
     */
    private RetryLoginHandler retryCallback;

    /**
     * Builds an ApiError whose text is the message plus the device record key wrapped in the
     * localized parenthesis strings. For example, message "err" and key "K" give "err(K)" if those
     * strings hold "(" and ")". The same suffix and errorCode also go into the help URL, and no
     * suffix is added when there is no record or its key is empty.
     */
    private ApiError buildError(String message, int errorCode) {
        ExtendedRecord record = new DeviceProvider(activity, request.sessionId).getRecord();
        String suffix = "";
        if (null != record && !TextUtils.isEmpty(record.key)) {
            StringBuilder builder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__open_paren));
            builder.append(record.key).append(activity.getString(R.string.netease_mpay_oversea__close_paren));
            suffix = builder.toString();
        }

        StringBuilder builder = new StringBuilder(message);
        ApiError apiError = new ApiError(builder.append(suffix).toString());
        apiError.faqUrl = UrlRequest.HelpClientRequest.buildUrl(activity, request.sessionId, suffix, account == null ? null : account.uid, errorCode);
        return apiError;
    }

    /**
     * Clears needsRelogin and logs the SDK out before calling login, so the SDK never starts this
     * login from a signed-in state. A false return from login leads straight to publishSession.
     */
    private void startDmmLogin() {
        needsRelogin = false;
        DmmOlgId.getInstance().logout();

        if (!DmmOlgId.getInstance().login(activity)) {
            publishSession();
        }
    }

    public DmmLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Packs the request as the "data" extra that onCreate reads back, then starts the hosting
     * activity through MpayActivity.
     */
    public static void launch(Activity activity, HandlerArgs.CallbackRequest request) {
        Intent intent = new Intent();
        intent.putExtra("data", request);
        MpayActivity.launchDmmLogin(activity, intent);
    }

    /**
     * Reuses the dialog handed over by publishSession so one spinner covers both steps; with null,
     * the path from onActivityResult, it creates and shows its own. Each callback dismisses the
     * dialog before deciding anything else.
     */
    private void fetchOlgId(final LoadingDialog loadingDialog) {
        LoadingDialog dialog = loadingDialog;
        if (null == dialog) {
            dialog = LoadingDialog.createProgressDialog(activity, false);
            dialog.show();
        }
        final LoadingDialog finalLoadingDialog = dialog;
        DmmOlgId.getInstance().getOlgId(new DmmGetOlgIdCallback() {
            private void dismissDialog() {
                if (finalLoadingDialog != null) {
                    finalLoadingDialog.dismiss();
                }
            }

            // Returns true when it has started a recovery, so onFailure reports nothing. Outside
            // the relogin window, only CheckUserError with SDK error code 2000 is handled, by
            // asking the SDK to registerProfile, whose boolean becomes the return value.
            private boolean tryRecover(DmmOlgIdResult result) {
                DmmOlgIdResult.ErrorKind errorKind = null;
                if (null != result) {
                    errorKind = result.getErrorKind();
                }
                // Recovery by a fresh login is tried only while needsRelogin is set. startDmmLogin
                // clears that flag, so a second failure after the relogin is reported instead of
                // looping.
                if (needsRelogin && errorKind != null) {
                    switch (errorKind) {
                        case RequireLogin:
                        case AccessTokenExpired:
                        case NotPublishedIntSession:
                        case CheckUserError:
                        case OlgIdValidityError:
                            startDmmLogin();
                            return true;
                    }
                } else if (DmmOlgIdResult.ErrorKind.CheckUserError == errorKind && null != result && 2000 == result.getErrorCode()) {
                    return DmmOlgId.getInstance().registerProfile(activity);
                }
                return false;
            }

            @Override
            public void onCancel(DmmOlgId dmmOlgId) {
                dismissDialog();
                // Cancellation is reported as the plain connect error with no code suffix.
                onLoginError(null);
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId,
                                  DmmGetOlgIdProgress dmmGetOlgIdProgress, DmmOlgIdResult result) {
                dismissDialog();
                if (!tryRecover(result)) {
                    // The suffix is "C", then the error kind ordinal and a dash, then the SDK
                    // error code. For example, ordinal 3 and code 500 give "C3-500", and a null
                    // result gives just "C".
                    StringBuilder builder = new StringBuilder("C");
                    if (null != result) {
                        DmmOlgIdResult.ErrorKind errorKind = result.getErrorKind();
                        if (null != errorKind) {
                            builder.append(errorKind.ordinal()).append("-");
                        }
                        builder.append(result.getErrorCode());
                    }
                    onLoginError(builder.toString());
                }
            }

            @Override
            public void onSuccess(DmmOlgId dmmOlgId, DmmOlgIdResult result) {
                dismissDialog();
                if (null == result || !result.isSuccess()) {
                    onLoginError(null);
                } else {
                    // With a retry handler, the callback response body goes to executeRetry's
                    // AccountRequestTask; otherwise it is passed to DmmAuthTask as the DMM
                    // identifier.
                    if (retryCallback != null) {
                        retryCallback.executeRetry(result.getCallbackResponseBody().toString());
                    } else {
                        executeLoginTask(result.getCallbackResponseBody().toString());
                    }
                }
            }
        }, loginConfig.getDmmId());
    }

    /**
     * Exchanges the SDK response body for a login through DmmAuthTask. Bind requests also supply
     * their account and token, and other requests pass null for both. The boolean argument is true
     * for every scene except LOGIN.
     */
    private void executeLoginTask(final String dmmUUID) {
        DmmAuthTask dmmAuthTask = new DmmAuthTask(activity, request.sessionId, dmmUUID, request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).account : null, request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).token : null,
                request.loginType, account != null ? account.uid : null, request.loginType != BaseApiRequest.Scene.LOGIN, new LoginResultCallback(activity, request.loginType, activity.getString(R.string.netease_mpay_oversea__dmm), account != null ? account.uid : null) {
            @Override
            public void onError(int code, ApiError apiError) {
                // A code that ErrorUtils counts as success still arrives here. With needsRelogin
                // set, it restarts the SDK login, which clears the flag so this happens at most
                // once per flag; otherwise it dispatches a LogoutResult. Any other code becomes a
                // CancelResult.
                if(ErrorUtils.isSuccessCode(code)) {
                    if(needsRelogin) {
                        startDmmLogin();
                    }else {
                        resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(request.loginType, apiError), request.getCallback());
                    }
                } else {
                    resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType, apiError), request.getCallback());
                }
            }

            @Override
            public void handleResult(String accessToken, LoginResponse loginResponse, boolean isGuest) {
                deliverResult(accessToken, loginResponse, isGuest, false);
            }
        });
        dmmAuthTask.execute();
    }

    /**
     * The account type defaults to GUEST or DMM according to isGuest, but a known accountType in
     * the response takes precedence. On retry, the new login info is saved over the stored one and
     * linked to it through setPrevious, and the saved record's channel becomes the reported type.
     */
    private void deliverResult(String accessToken, LoginResponse loginResponse, boolean isGuest, boolean isRetry) {
        LoginType accountType = isGuest ? LoginType.GUEST : LoginType.DMM;
        if (LoginType.UNKNOWN != loginResponse.accountType) {
            accountType = loginResponse.accountType;
        }

        if (isRetry) {
            // Read before saving so the previous record can be attached to the new one.
            LoginInfo oldInfo = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
            LoginInfo channelUserInfo = new LoginInfo.Builder(loginResponse.userId, loginResponse.avatarUrl, loginResponse.accountName, loginResponse.token, accountType, loginResponse.gameId, loginResponse.accountTypes).setPrevious(oldInfo).setRequestType(request.loginType).build();

            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(channelUserInfo);
            accountType = channelUserInfo.channel;
        }

        resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(request.loginType, accessToken, loginResponse.userId, accountType, loginResponse.accountName, loginResponse.accountTypes), request.getCallback());
    }

    /**
     * True only for a non-null, logged-in record whose channel equals the given type.
     */
    private boolean matchesAccount(LoginInfo loginInfo, LoginType channel) {
        return loginInfo != null && loginInfo.isLoggedIn() && channel == loginInfo.channel;
    }

    /**
     * With a retry handler, the retry message goes to retryCallback.onError with code 10002;
     * otherwise the connect-error message is dispatched as a CancelResult. Both paths append a
     * non-empty suffix and pass 6 to buildError. For example, suffix "B5" lands after the
     * localized text and before the device key suffix.
     */
    private void onLoginError(String message) {
        if (retryCallback != null) {
            StringBuilder builder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_retry));
            if (!TextUtils.isEmpty(message)) {
                builder.append(message);
            }
            retryCallback.onError(10002, buildError(builder.toString(), 6));
        } else {
            StringBuilder builder = new StringBuilder(activity.getString(R.string.netease_mpay_oversea__login_dmm_connect_err));
            if (!TextUtils.isEmpty(message)) {
                builder.append(message);
            }
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType, buildError(builder.toString(), 6)), request.getCallback());
        }
    }

    /**
     * Shows a progress dialog and asks the SDK to publish an internal session. On success the same
     * dialog is handed to fetchOlgId, which dismisses it, so the success callback here does not.
     */
    private void publishSession() {
        final LoadingDialog dialog = LoadingDialog.createProgressDialog(activity, false);
        dialog.show();
        DmmOlgId.getInstance().publishInternalSession(new DmmOlgIdAccessTokenCallback() {

            private void dismissDialog() {
                if (null != dialog) {
                    dialog.dismiss();
                }
            }

            // Narrower than fetchOlgId's recovery: only REQUIRE_LOGIN and ACCESS_TOKEN_EXPIRED
            // restart the login, and only while needsRelogin is set.
            private boolean tryRecover(ErrorKind errorKind) {
                if (needsRelogin && errorKind != null) {
                    switch (errorKind) {
                        case REQUIRE_LOGIN:
                        case ACCESS_TOKEN_EXPIRED:
                            startDmmLogin();
                            return true;
                    }
                }
                return false;
            }

            @Override
            public void onApiFailure(DmmOlgId dmmOlgId, Kind kind, String errorCode, String errorFullMessage) {
                dismissDialog();
                // API failures skip recovery and are reported as "B", the code, a dash and the
                // full message, e.g. code "401" with message "expired" gives "B401-expired".
                StringBuilder builder = new StringBuilder("B");
                builder.append(errorCode).append("-").append(errorFullMessage);
                onLoginError(builder.toString());
            }

            @Override
            public void onFailure(DmmOlgId dmmOlgId, Kind kind, ErrorKind errorKind) {
                dismissDialog();
                if (!tryRecover(errorKind)) {
                    // The suffix is "B" plus the error kind ordinal, or "B-1" when the kind is
                    // null.
                    StringBuilder builder = new StringBuilder("B");
                    if (null != errorKind) {
                        builder.append(String.valueOf(errorKind.ordinal()));
                    } else {
                        builder.append("-1");
                    }
                    onLoginError(builder.toString());
                }
            }

            @Override
            public void onSuccess(DmmOlgId dmmOlgId, Kind kind) {
                fetchOlgId(dialog);
            }
        });
    }

    /**
     * Only request codes 975914 and 374016 are handled here; all others are left to the
     * superclass. RESULT_OK on 374016 moves on to fetchOlgId with a new dialog, and on the other
     * code to publishSession. A cancel reports a plain error, and result code 238499 collects
     * error details from the extras.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (975914 == requestCode || 374016 == requestCode) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (374016 == requestCode) {
                        fetchOlgId(null);
                    } else {
                        publishSession();
                    }
                    break;
                case Activity.RESULT_CANCELED:
                    onLoginError(null);
                    break;
                case 238499:
                    // Builds "A", then "code - ", "message - " and the failing URL, each only when
                    // present and non-empty. For example, code "E1" and URL "u" give "AE1 - u",
                    // and null data leaves just "A". Result codes other than the three listed
                    // report nothing.
                    StringBuilder builder = new StringBuilder("A");
                    if (null != data) {
                        Bundle extras = data.getExtras();
                        if (extras.containsKey("error_code")) {
                            String code = extras.getString("error_code");
                            if (!TextUtils.isEmpty(code)) {
                                builder.append(code + " - ");
                            }
                        }

                        if (extras.containsKey("error_message")) {
                            String message = extras.getString("error_message");
                            if (!TextUtils.isEmpty(message)) {
                                builder.append(message + " - ");
                            }
                        }

                        if (extras.containsKey("failing_url")) {
                            String message = extras.getString("failing_url");
                            if (!TextUtils.isEmpty(message)) {
                                builder.append(message);
                            }
                        }
                    }
                    onLoginError(builder.toString());
                    break;
            }
        }
    }

    /**
     * Back always cancels with the request's scene and consumes the event.
     */
    @Override
    public boolean onBackPressed() {
        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType), request.getCallback());
        return true;
    }

    /**
     * Ends early with a CancelResult when the request is missing (scene LOGIN, null callback) or
     * when the login response reports no bound DMM account (message built with code 30). Otherwise
     * it loads the config and stored account, may create the retry handler, then chooses between
     * reusing the SDK session and a fresh login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        try {
            // A failed read or cast is only logged; request then stays null and is caught by the
            // check below.
            request = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        if (null == request || !(request instanceof HandlerArgs.CallbackRequest)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(BaseApiRequest.Scene.LOGIN), null);
        } else if (!MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.DMM)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType == null ? BaseApiRequest.Scene.LOGIN : request.loginType, new ApiError(new ErrorMessage.MessageBuilder(request.sessionId).setTextResource(activity, R.string.netease_mpay_oversea__login_dmm_connect_err).setCode(activity, 30).build().getValue())), request.getCallback());
        } else {
            // needsRelogin starts false and is raised only on the reuse path below.
            needsRelogin = false;
            loginConfig = MpayLoginManager.getInstance().getLoginResponse();
            account = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();

            // The retry handler is created only for a LOGIN scene with speed test enabled and a
            // stored account that has a uid but no access token. It must be built after request
            // and account are set, because its constructor passes them to RetryHandler.
            if (account != null && TextUtils.isEmpty(account.accessToken) && !TextUtils.isEmpty(account.uid) && request.loginType == BaseApiRequest.Scene.LOGIN && SdkConfig.isSpeedTestEnabled) {
                retryCallback = new RetryLoginHandler();
            }

            // Reuse requires all three conditions: a LOGIN scene, a logged-in stored DMM account,
            // and an SDK that reports itself logged in.
            if (BaseApiRequest.Scene.LOGIN == request.loginType && matchesAccount(account, LoginType.DMM) && DmmOlgId.getInstance().isLoggedIn()) {
                // 已经登跟当前用户同一个登录方式
                // 此刻需要注意accesstoken过期或未过期情况
                needsRelogin = true;
                publishSession();
            } else {
                startDmmLogin();
            }
        }
    }

    /**
     * Adapts RetryHandler to this handler. Start and retry both restart the SDK login, showError
     * and cancel become CancelResults, and successful logins return through deliverResult.
     */
    public class RetryLoginHandler extends RetryHandler {
        public RetryLoginHandler() {
            super(DmmLoginHandler.this.activity, DmmLoginHandler.this.request, DmmLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__dmm), DmmLoginHandler.this.account);
        }

        @Override
        protected void showError(ApiError error) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType, error), request.getCallback());
        }

        @Override
        protected void onLoginResult(String accessToken, LoginResponse loginResponse) {
            deliverResult(accessToken, loginResponse, false, true);
        }

        /**
         * Sends the SDK token to AccountRequestTask with userInfo's uid when userInfo is present,
         * and forwards the task's outcome to this handler's onError or onLoginSuccess.
         */
        private void executeRetry(String sdkToken) {
            new AccountRequestTask(activity, request.sessionId, sdkToken, request.loginType, userInfo != null ? userInfo.uid : null, new AccountTask.TaskCallback() {
                @Override
                public void onError(int code, ApiError apiError) {
                    RetryLoginHandler.this.onError(code, apiError);
                }

                @Override
                public void onResult(String accessToken, LoginResponse loginResponse, boolean isGuest) {
                    RetryLoginHandler.this.onLoginSuccess(accessToken, loginResponse, isGuest);
                }
            }
            ).execute();
        }

        /**
         * Guest results are delivered without saving. A non-guest result for the same uid as
         * userInfo is saved as a retry, and a different uid goes to showAccountChanged.
         */
        @Override
        public void onLoginSuccess(String accessToken, LoginResponse loginResponse, boolean isGuest) {
            if (isGuest) {
                deliverResult(accessToken, loginResponse, isGuest, false);
            } else if (loginResponse.userId.equals(userInfo.uid)) {
                deliverResult(accessToken, loginResponse, isGuest, true);
            } else {
                showAccountChanged(accessToken, loginResponse);
            }

        }

        @Override
        public void start() {
            startDmmLogin();
        }

        @Override
        protected void retry() {
            startDmmLogin();
        }

        @Override
        protected void cancel() {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType), request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return request.loginType;
        }

        /**
         * The inner class holds no resources of its own, so there is nothing to release here.
         */
        public void release() {
        }
    }
}
