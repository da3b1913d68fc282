/*
 * Drives Amazon sign-in inside an Activity started by launch: onCreate reads the serialized
 * request from the intent, stops early if Amazon login is not bound, registers an
 * AuthorizeListener on a RequestContext and starts authorization. startAuthorization first tries a
 * silent getToken when the request is a login and the stored account is already Amazon, and
 * otherwise falls back to the interactive authorize flow; both paths reach handleAuthorizeResult
 * on the UI thread. A token is then exchanged either through the retryable AmazonLoginTask or
 * through a one-shot AmazonAuthTask, and outcomes go to resultDispatcher with the request's
 * callback. The progress dialog is shown before each authorization attempt and hidden when a
 * result arrives.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.workflow.RequestContext;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.AccountTokenTask;
import com.netease.mpay.oversea.task.AmazonAuthTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.ArrayList;

/**
 * 亚马逊登录的handler
 */
public class AmazonLoginHandler extends ActivityHandler {

    /**
     * Read from the "data" extra in onCreate and left null when that extra is missing; most
     * methods here dereference it, so they rely on onCreate having passed its null check.
     */
    private HandlerArgs.CallbackRequest request;
    /**
     * Stored login info loaded in onCreate; it decides whether a silent token fetch is tried and
     * whether loginTask is created, and it supplies the uid passed to AmazonAuthTask.
     */
    private LoginInfo account;
    /**
     * Non-null only when onCreate finds a stored account with a uid but no access token, the
     * request is a login, and speed test is enabled; when set, tokens and connect errors go to it
     * instead of to AmazonAuthTask or a direct cancel.
     */
    private AmazonLoginTask loginTask;
    /**
     * Created lazily by showProgress and reset to null by hideProgress, so a show that follows a
     * hide builds a fresh dialog.
     */
    private LoadingDialog progressDialog;
    /**
     * Created in onCreate; it carries the result of the interactive authorize call to the
     * registered listener and must be told about onResume.
     */
    private RequestContext requestContext;

    /**
     * Read by the AmazonAuthTask error path: after a silent attempt, a success-coded error falls
     * back to interactive authorization instead of dispatching a logout.
     */
    private boolean extLoginTried;// 是否提前SDK已经尝试过直接登录

    public AmazonLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Serializes the request into the "data" extra that onCreate reads back.
     */
    public static void launch(Activity activity, HandlerArgs.CallbackRequest request) {
        Intent intent = new Intent();
        intent.putExtra("data", request);
        MpayActivity.launchAmazonLogin(activity, intent);
    }

    /**
     * RetryHandler bound to the outer request and stored account; retry re-runs interactive
     * authorization, and its error, cancel and success hooks dispatch through the outer
     * resultDispatcher.
     */
    private class AmazonLoginTask extends RetryHandler {

        private String accessToken;

        public AmazonLoginTask() {
            // Reads the outer activity, request and account fields at construction, so it has to
            // be built after onCreate has set them.
            super(AmazonLoginHandler.this.activity, AmazonLoginHandler.this.request, AmazonLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__amazon), AmazonLoginHandler.this.account);
        }

        private void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void start() {
            // Without a token nothing is sent, so start must follow setAccessToken.
            if (!TextUtils.isEmpty(accessToken)) {
                // Sends the stored user's uid when userInfo is set and null otherwise; the
                // callback hands success to onLoginSuccess.
                new AccountTokenTask(
                        activity, request.sessionId, accessToken, request.loginType, userInfo != null ? userInfo.uid : null, new AccountTask.TaskCallback() {
                    @Override
                    public void onError(int code, ApiError error) {
                        onError(code, error);
                    }

                    @Override
                    public void onResult(String token, LoginResponse response, boolean isLoginUserGuest) {
                        onLoginSuccess(token, response, isLoginUserGuest);
                    }
                }
                ).execute();
            }
        }

        @Override
        protected void showError(ApiError error) {
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(request.loginType, error),
                    request.getCallback()
            );
        }

        @Override
        protected void onLoginResult(String token, LoginResponse response) {
            // Links the previously stored login to the new Amazon record before saving it, then
            // reports success with the channel held by that record.
            LoginInfo previous = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
            LoginInfo newAccount = new LoginInfo.Builder(
                    response.userId,
                    response.avatarUrl,
                    response.accountName,
                    response.token,
                    LoginType.AMAZON,
                    response.gameId,
                    response.accountTypes
            ).setPrevious(previous).setRequestType(request.loginType).build();
            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(newAccount);
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.LoginSuccessResult(request.loginType, token, response.userId, newAccount.channel, response.accountName, response.accountTypes),
                    request.getCallback());
        }

        @Override
        public void onLoginSuccess(String token, LoginResponse response, boolean isLoginUserGuest) {
            // Guest results are reported with channel GUEST, and nothing is saved locally.
            if (isLoginUserGuest) {
                resultDispatcher.dispatchResult(
                        new LoginResultHandler.LoginSuccessResult(request.loginType, token, response.userId, LoginType.GUEST, response.accountName, response.accountTypes),
                        request.getCallback());
            } else {// 非游客账号
                // Compares against the stored uid: only a matching account is saved and reported,
                // while a different one goes to showAccountChanged.
                if (response.userId.equals(userInfo.uid)) {// token对应的账号匹配
                    LoginInfo previous = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
                    LoginInfo newAccount = new LoginInfo.Builder(
                            response.userId,
                            response.avatarUrl,
                            response.accountName,
                            response.token,
                            LoginType.AMAZON,
                            response.gameId,
                            response.accountTypes
                    ).setPrevious(previous).setRequestType(request.loginType).build();
                    new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(newAccount);
                    resultDispatcher.dispatchResult(
                            new LoginResultHandler.LoginSuccessResult(request.loginType, token, response.userId, newAccount.channel, response.accountName, response.accountTypes),
                            request.getCallback());
                } else {// token对应的账号不匹配。
                    showAccountChanged(token, response);
                }
            }
        }

        @Override
        protected void retry() {
            // Retries go straight to interactive authorize and never to the silent getToken path.
            startAuthorization(false);
        }

        @Override
        protected void cancel() {
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(request.loginType),
                    request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return request.loginType;
        }
    }

    private boolean isSameLoginType(LoginInfo account, LoginType loginType) {
        // With no stored account the answer is false, so no silent token fetch is tried.
        return account != null && loginType == account.channel;
    }

    /**
     * Reached on the UI thread from both authorization paths. A missing token becomes a connect
     * error, sent to loginTask with code 10002 and a retry hint when that task exists; a present
     * token goes to loginTask when it exists, or else to a new AmazonAuthTask.
     */
    private void handleAuthorizeResult(AuthorizeResult result) {
        hideProgress();
        String accessToken = result != null ? result.getAccessToken() : null;
        if (accessToken == null) {
            ApiError error = new ApiError(activity.getString(R.string.netease_mpay_oversea__login_amazon_connect_err));
            error.faqUrl = buildFaqUrl(null, 8);
            if (loginTask != null) {
                error.reason = activity.getString(R.string.netease_mpay_oversea__login_amazon_connect_retry);
                loginTask.onError(10002, error);
            } else {
                // 没有可重试的任务，直接提示失败。
                resultDispatcher.dispatchResult(
                        new LoginResultHandler.CancelResult(request.loginType, error),
                        request.getCallback());
            }
        } else {// 拿到 accessToken
            if (loginTask != null) {
                loginTask.setAccessToken(accessToken);
                loginTask.start();
            } else {
                // The bind account and token are filled in only for a BindRequest; for other
                // requests both are null.
                new AmazonAuthTask(
                        activity,
                        request.sessionId,
                        accessToken,
                        request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).account : null,
                        request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).token : null,
                        request.loginType,
                        account != null ? account.uid : null,
                        true,
                        new LoginResultCallback(activity, request.loginType, activity.getString(R.string.netease_mpay_oversea__amazon), account != null ? account.uid : null) {
                            @Override
                            public void onError(int code, ApiError error) {
                                // When ErrorUtils.isSuccessCode accepts the code, a silent attempt
                                // falls back to interactive authorize and a non-silent one is
                                // reported as a logout; any other code becomes a cancel.
                                if (ErrorUtils.isSuccessCode(code)) {
                                    if (extLoginTried) {
                                        Logging.log("ext amazon login failed, try to connect amazon service");
                                        startAuthorization(false);
                                    } else {
                                        resultDispatcher.dispatchResult(
                                                new LoginResultHandler.LogoutResult(request.loginType, error),
                                                request.getCallback());
                                    }
                                } else {
                                    resultDispatcher.dispatchResult(
                                            new LoginResultHandler.CancelResult(request.loginType, error),
                                            request.getCallback());
                                }
                            }

                            @Override
                            public void handleResult(String token, LoginResponse response, boolean isLoginUserGuest) {
                                // Starts from GUEST or AMAZON according to the guest flag, then
                                // prefers the server's accountType unless it is UNKNOWN; for
                                // example, a guest flag of true with accountType UNKNOWN reports
                                // GUEST.
                                LoginType loginType = isLoginUserGuest ? LoginType.GUEST : LoginType.AMAZON;
                                loginType = LoginType.UNKNOWN == response.accountType ? loginType : response.accountType;
                                resultDispatcher.dispatchResult(
                                        new LoginResultHandler.LoginSuccessResult(request.loginType, token, response.userId, loginType, response.accountName, response.accountTypes),
                                        request.getCallback());
                            }
                        }
                ).execute();
            }
        }
    }

    /**
     * With no deviceId the stored record's key is used; both it and the current uid may end up null.
     */
    private String buildFaqUrl(String deviceId, int errorCode) {
        if (TextUtils.isEmpty(deviceId)) {
            ExtendedRecord record = (new DeviceProvider(activity, request.sessionId)).getRecord();
            deviceId = record == null ? null : record.key;
        }
        LoginInfo info = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
        return UrlRequest.HelpClientRequest.buildUrl(activity, request.sessionId, deviceId, info != null ? info.uid : null, errorCode);
    }

    private void runOnMainThread(@NonNull Runnable runnable) {
        // Drops the runnable when the activity is null or finishing, so Amazon callbacks that
        // arrive after the screen closes do nothing.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Records whether this attempt is the silent one before calling out, because the
     * AmazonAuthTask error path reads extLoginTried later. A failed getToken, or one that succeeds
     * without a token, calls this again with false, so at most one silent attempt comes before the
     * interactive flow.
     */
    private void startAuthorization(boolean tryExtLogin) {
        showProgress();
        extLoginTried = tryExtLogin;
        final Scope[] scopes = buildScopes();
        if (tryExtLogin) {
            Logging.log("amazon service: getToken");
            AuthorizationManager.getToken(activity, scopes, new Listener<AuthorizeResult, AuthError>() {
                @Override
                public void onSuccess(final AuthorizeResult result) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog is hidden before either branch, and the fallback call
                            // shows it again.
                            hideProgress();
                            if (result == null || TextUtils.isEmpty(result.getAccessToken())) {
                                Logging.log("amazon service: getToken success, but can not get access token");
                                startAuthorization(false);
                            } else {
                                Logging.log("amazon service: getToken success, and get access token succeed");
                                handleAuthorizeResult(result);
                            }
                        }
                    });
                }

                @Override
                public void onError(AuthError ae) {
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();

                            Logging.log("amazon service: getToken failed");
                            startAuthorization(false);
                        }
                    });
                }
            });
        } else {
            Logging.log("amazon service: authorize");
            // No listener is passed here; the outcome reaches the AuthorizeListener registered on
            // requestContext in onCreate.
            AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext).
                    addScopes(scopes).
                    build());
        }
    }

    /**
     * Maps the configured Amazon account ids to scopes and recognises only profile,
     * profile:user_id and postal_code; for example, ["postal_code", "email"] yields only the
     * postal code scope, and a result with no recognised ids falls back to the profile scope.
     */
    private Scope[] buildScopes() {
        ArrayList<Scope> list = new ArrayList<Scope>();
        ArrayList<String> scopes = MpayLoginManager.getInstance().getLoginResponse().getAccountIds(LoginType.AMAZON);
        if (scopes != null && !scopes.isEmpty()) {
            if (scopes.contains("profile")) {
                list.add(ProfileScope.profile());
            }
            if (scopes.contains("profile:user_id")) {
                list.add(ProfileScope.userId());
            }
            if (scopes.contains("postal_code")) {
                list.add(ProfileScope.postalCode());
            }
        }
        if (list.size() < 1) {// 不能为空。
            list.add(ProfileScope.profile());
        }
        return list.toArray(new Scope[list.size()]);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logging.log("QA:onActivityResult");
    }

    /**
     * Makes the same choice as the null-token branch of handleAuthorizeResult, but both texts are
     * built through ErrorMessage.MessageBuilder with no code.
     */
    private void reportConnectError() {
        hideProgress();
        ApiError error = new ApiError(new ErrorMessage.MessageBuilder(request.sessionId)
                .setTextResource(activity, R.string.netease_mpay_oversea__login_amazon_connect_err)
                .setCode(activity, null)
                .build().getValue());
        error.faqUrl = buildFaqUrl(null, 8);
        if (loginTask != null) {
            error.reason = new ErrorMessage.MessageBuilder(request.sessionId)
                    .setTextResource(activity, R.string.netease_mpay_oversea__login_amazon_connect_retry)
                    .setCode(activity, null)
                    .build().getValue();
            loginTask.onError(10002, error);
        } else {
            // 没有可重试的任务，直接提示失败。
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(request.loginType, error),
                    request.getCallback());
        }
    }

    /**
     * With loginTask present, a cancel becomes a retryable error carrying the retry text; without
     * it, a plain cancel message is dispatched. Reached from the authorize listener and from
     * cancelling the progress dialog.
     */
    private void reportCancel() {
        hideProgress();
        if (loginTask != null) {
            String message = new ErrorMessage.MessageBuilder(request.sessionId).
                    setTextResource(activity, R.string.netease_mpay_oversea__login_amazon_connect_retry).
                    setCode(activity, null).
                    build().getValue();
            ApiError err = new ApiError(message);
            err.faqUrl = buildFaqUrl(null, 8);
            loginTask.onError(10002, err);
        } else {
            ApiError error = new ApiError(new ErrorMessage.MessageBuilder(request.sessionId)
                    .setTextResource(activity, R.string.netease_mpay_oversea__login_amazon_cancel)
                    .setCode(activity, null)
                    .build().getValue());
            error.faqUrl = buildFaqUrl(null, 8);
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(request.loginType, error),
                    request.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Reports a cancel, then returns true to mark the back press as handled.
        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType), request.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();

        try {
            // The cast can throw for a different Serializable type; the exception is logged and
            // request stays null.
            request = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // A missing or unreadable extra leaves request null, so the cancel goes out with no
        // callback.
        if (request == null || !(request instanceof HandlerArgs.CallbackRequest)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(BaseApiRequest.Scene.LOGIN), null);
            return;
        }
        // Stops before any Amazon SDK setup when Amazon login is not bound, reporting code 30 and
        // using the LOGIN scene if the request has none.
        if (!MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.AMAZON)) {// 未开启亚马逊登录
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(request.loginType == null ? BaseApiRequest.Scene.LOGIN : request.loginType,
                            new ApiError(new ErrorMessage.MessageBuilder(request.sessionId)
                                    .setTextResource(activity, R.string.netease_mpay_oversea__login_amazon_connect_err)
                                    .setCode(activity, 30)
                                    .build().getValue())), request.getCallback());
            return;
        }

        requestContext = RequestContext.create(activity);
        // Each callback moves to the UI thread because the handling shows dialogs and dispatches
        // results.
        requestContext.registerListener(new AuthorizeListener() {

            @Override
            public void onSuccess(final AuthorizeResult result) {
                Logging.log("amazon service: authorize succeed");
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handleAuthorizeResult(result);
                    }
                });
            }

            @Override
            public void onCancel(AuthCancellation cancellation) {
                Logging.log("amazon service: authorize cancel");
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        reportCancel();
                    }
                });
            }

            @Override
            public void onError(AuthError ae) {
                Logging.log("amazon service: authorize error : " + (ae != null ? ae.getMessage() : ""));
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        reportConnectError();
                    }
                });
            }
        });

        account = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
        // loginTask is created only for a LOGIN request, with speed test enabled, when the stored
        // account has a uid but an empty access token.
        if (account != null && TextUtils.isEmpty(account.accessToken) && !TextUtils.isEmpty(account.uid)
                && request.loginType == BaseApiRequest.Scene.LOGIN && SdkConfig.isSpeedTestEnabled) {
            loginTask = new AmazonLoginTask();
        }
        // The silent getToken is tried only for LOGIN requests whose stored account is already
        // Amazon; every other case goes straight to interactive authorize.
        startAuthorization(BaseApiRequest.Scene.LOGIN == request.loginType && isSameLoginType(account, LoginType.AMAZON));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (requestContext != null) {
            // Passes resume on to the RequestContext, which the listener registered in onCreate
            // depends on to receive the interactive authorize result.
            requestContext.onResume();
        }
    }

    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = LoadingDialog.createProgressDialog(activity, false);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);
            // Cancelling the dialog with back or an outside touch is handled like an authorization
            // cancel.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Logging.log("amazon service: authorize cancel manually");
                    reportCancel();
                }
            });
        }
        progressDialog.show();
    }

    private void hideProgress() {
        // Only a showing dialog is released; a dialog that exists but is not showing stays in the
        // field and is reused.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissProgress();
            progressDialog = null;
        }
    }
}
