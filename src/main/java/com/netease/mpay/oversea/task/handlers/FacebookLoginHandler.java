/*
 * Runs a Facebook login or bind inside a host activity and reports one outcome through the shared
 * result dispatcher. onCreate reads the serialized request from the launching intent and stops
 * with a cancel when the current login response has no Facebook binding. Otherwise it reuses
 * Facebook credentials saved by an earlier Facebook login, or opens the Facebook SDK login UI. A
 * successful SDK login passes the Facebook user id and token to one of two places:
 * loginWithFacebook, which runs FacebookAuthTask, or RetryLoginTask, which onCreate builds only
 * for a stored account that has a uid but no access token. The SDK callback only fires because
 * onActivityResult forwards activity results to callbackManager.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.AccountSessionTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.FacebookAuthTask;
import com.netease.mpay.oversea.task.LoginTask;
import com.netease.mpay.oversea.task.handlers.LoginResultHandler.CancelResult;
import com.netease.mpay.oversea.task.handlers.LoginResultHandler.LoginSuccessResult;
import com.netease.mpay.oversea.task.handlers.LoginResultHandler.LogoutResult;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;

public class FacebookLoginHandler extends ActivityHandler {

    /**
     * Set in onCreate and read by every later path for its sessionId, loginType and callback, so
     * the other methods assume onCreate found a request.
     */
    private HandlerArgs.CallbackRequest request;
    /**
     * Created on the first startFacebookLogin call and kept, so the SDK callback is registered
     * once even when a retry reopens the login UI.
     */
    private CallbackManager callbackManager;

    /**
     * True only while a login with saved Facebook credentials is in flight: a server rejection
     * then falls back to the Facebook UI. startFacebookLogin clears it, so a second rejection ends
     * as a logout.
     */
    private boolean useRetry;
    /**
     * Non-null only when onCreate built it; SDK success, cancel and error then go to this task
     * instead of loginWithFacebook or a direct CancelResult.
     */
    private RetryLoginTask retryTask;
    /**
     * Stored login record loaded in onCreate. It supplies the uid for FAQ URLs, the auth tasks and
     * RetryLoginTask, and stays null when the Facebook binding check fails.
     */
    private LoginInfo accountInfo;

    public FacebookLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Builds the help URL that goes into error dialogs. With an empty key the device id comes
     * from the stored account record, or null if there is none. The uid comes from the loaded
     * account, if any.
     */
    private String buildFaqUrl(String key, final int errorCode) {
        String uid = null;
        String deviceId = null;
        // Every call in this file passes null, so the device id here always comes from the
        // DeviceProvider record.
        if (TextUtils.isEmpty(key)) {
            DeviceProvider accountLoader = new DeviceProvider(activity, request.sessionId);
            ExtendedRecord extendedRecord = accountLoader.getRecord();
            deviceId = extendedRecord == null ? null : extendedRecord.key;
        } else {
            deviceId = key;
        }
        if (accountInfo != null) {
            uid = accountInfo.uid;
        }
        return UrlRequest.HelpClientRequest.buildUrl(activity, request.sessionId, deviceId, uid, errorCode);
    }

    /**
     * The SDK setup runs once; the logout, login behavior and login request run on every call.
     * Logging out first drops any cached Facebook session, so the SDK asks again instead of
     * reusing an old token. NATIVE_WITH_FALLBACK lets the Facebook app handle the login, with a
     * web fallback, and the read-permission request opens the UI whose result returns through
     * onActivityResult.
     */
    private void startFacebookLogin() {
        if (callbackManager == null) {
            // The SDK is initialized before the CallbackManager is created and before LoginManager
            // is used, because both rely on it.
            FacebookSdk.sdkInitialize(activity);
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager,
                    new FacebookCallback() {
                        // Uses the current AccessToken rather than the LoginResult; a missing
                        // token, user id or token string counts as a connection error.
                        public void handleSuccess(LoginResult result) {
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            if (accessToken == null
                                    || TextUtils.isEmpty(accessToken.getUserId())
                                    || TextUtils.isEmpty(accessToken.getToken())) {
                                int msgId = R.string.netease_mpay_oversea__login_facebook_connect_err;
                                ApiError apiError = new ApiError(activity.getString(msgId));
                                apiError.faqUrl = buildFaqUrl(null, 4);
                                // With a retry task, the error carries the retry prompt as its
                                // reason, so RetryHandler can offer another attempt; without one
                                // the flow ends in a CancelResult.
                                if (retryTask != null) {
                                    apiError.reason = activity.getString(R.string.netease_mpay_oversea__login_facebook_connect_retry);
                                    retryTask.onError(10002, apiError);
                                    return;
                                }
                                CancelResult cancelResult = new CancelResult(request.loginType, apiError);
                                resultDispatcher.dispatchResult(cancelResult, request.getCallback());
                                return;
                            }
                            // Credentials are stored on the task before start, because start
                            // returns without a request when either one is empty.
                            if (retryTask != null) {
                                retryTask.setCredentials(accessToken.getUserId(), accessToken.getToken());
                                retryTask.start();
                                return;
                            }
                            loginWithFacebook(accessToken.getUserId(), accessToken.getToken());
                        }

                        @Override
                        public void onCancel() {
                            // With a retry task, a user cancel becomes a retryable error with the
                            // retry text; otherwise it ends the flow with the cancel text.
                            if(retryTask != null) {
                                ErrorMessage errMsg = new ErrorMessage.MessageBuilder(request.sessionId)
                                        .setTextResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_retry)
                                        .setCode(activity, null)
                                        .build();
                                ApiError apiError = new ApiError(errMsg.getValue());
                                apiError.faqUrl = buildFaqUrl(null, 4);
                                retryTask.onError(10002, apiError);
                                return;
                            }
                            ErrorMessage errMsg = new ErrorMessage.MessageBuilder(request.sessionId)
                                    .setTextResource(activity, R.string.netease_mpay_oversea__login_facebook_cancel)
                                    .setCode(activity, null)
                                    .build();
                            ApiError apiError = new ApiError(errMsg.getValue());
                            apiError.faqUrl = buildFaqUrl(null, 4);
                            CancelResult cancelResult = new CancelResult(request.loginType, apiError);
                            resultDispatcher.dispatchResult(cancelResult, request.getCallback());
                        }

                        @Override
                        public void onError(FacebookException error) {
                            ErrorMessage errMsg = new ErrorMessage.MessageBuilder(request.sessionId)
                                    .setTextResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_err)
                                    .setCode(activity, null)
                                    .build();
                            ApiError apiError = new ApiError(errMsg.getValue());
                            apiError.faqUrl = buildFaqUrl(null, 4);
                            // The main message stays the connect error; the retry path only adds
                            // the retry prompt as the reason.
                            if(retryTask != null) {
                                ErrorMessage reason = new ErrorMessage.MessageBuilder(request.sessionId)
                                        .setTextResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_retry)
                                        .setCode(activity, null)
                                        .build();
                                apiError.reason = reason.getValue();
                                retryTask.onError(10002, apiError);
                                return;
                            }
                            CancelResult cancelResult = new CancelResult(request.loginType, apiError);
                            resultDispatcher.dispatchResult(cancelResult, request.getCallback());
                        }

                        // The callback is registered raw, so the result arrives as Object and is
                        // cast back to LoginResult.
                        @Override
                        public void onSuccess(Object o) {
                            handleSuccess((LoginResult) o);
                        }
                    });
        }
        LoginManager.getInstance().logOut();
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        // Cleared because the login that follows the UI comes from fresh SDK credentials, so a
        // server rejection of it ends as a logout instead of reopening the UI.
        useRetry = false;
        LoginManager.getInstance().logInWithReadPermissions(activity, GoogleApiHelper.getFacebookPermissions());
    }

    /**
     * Sends Facebook credentials through AccountSessionTask and routes the outcomes through
     * RetryHandler: retry() reopens the Facebook UI and cancel() ends with an empty CancelResult.
     * The constructor reads request and accountInfo from the outer handler, so this task is built
     * only after onCreate has loaded both.
     */
    public class RetryLoginTask extends RetryHandler {

        /**
         * Filled by setCredentials from the SDK token; saved later as the Facebook extras of the
         * login record.
         */
        private String userId;
        private String accessToken;

        public RetryLoginTask() {
            super(FacebookLoginHandler.this.activity, FacebookLoginHandler.this.request,
                    FacebookLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__facebook), accountInfo);
        }

        /**
         * Both task callbacks lead back into this object: errors go to RetryHandler.onError and
         * results to onLoginSuccess. userInfo is the RetryHandler field; when it is null, no uid
         * is sent.
         */
        private void requestLogin(String userId, String accessToken) {
            LoginTask.TaskCallback taskCallback = new LoginTask.TaskCallback() {
                @Override
                public void onError(int code, ApiError error) {
                    RetryLoginTask.this.onError(code, error);
                }

                @Override
                public void onResult(String token, LoginResponse loginResponse, boolean isGuest) {
                    RetryLoginTask.this.onLoginSuccess(token, loginResponse, isGuest);
                }
            };

            AccountSessionTask loginTask =
                    new AccountSessionTask(activity, request.sessionId, userId, accessToken, request.loginType, userInfo == null ? null : userInfo.uid, taskCallback);
            loginTask.execute();
        }

        public void setCredentials(String userId, String accessToken) {
            this.accessToken = accessToken;
            this.userId = userId;
        }

        @Override
        public void start() {
            // A start before setCredentials, or with an empty id or token, sends no request and
            // dispatches nothing.
            if (TextUtils.isEmpty(this.userId) || TextUtils.isEmpty(this.accessToken)) {
                return;
            }
            requestLogin(this.userId, this.accessToken);
        }

        /**
         * RetryHandler calls this when an error ends the flow, and the error reaches the caller as
         * a CancelResult.
         */
        @Override
        protected void showError(ApiError error) {
            CancelResult cancelResult = new CancelResult(request.loginType, error);
            resultDispatcher.dispatchResult(cancelResult, request.getCallback());
        }

        /**
         * Saves a FACEBOOK record that chains to the previous one and keeps the Facebook uid and
         * token as extras. A later onCreate can then match it and log in without the UI. The
         * reported channel is taken from the saved record.
         */
        @Override
        protected void onLoginResult(String token, LoginResponse loginResponse) {
            ProviderRegistry registry = new ProviderRegistry(activity, request.sessionId);
            LoginInfo last = registry.getLoginProvider().getLoginInfo();
            LoginInfo loginInfo = new LoginInfo.Builder(loginResponse.userId, loginResponse.avatarUrl, loginResponse.accountName, loginResponse.token, LoginType.FACEBOOK, loginResponse.gameId, loginResponse.accountTypes)
                    .setPrevious(last)
                    .setExtras(new LoginInfo.FacebookCredentials(userId, accessToken))
                    .setRequestType(request.loginType)
                    .build();
            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(loginInfo);
            LoginSuccessResult result = new LoginSuccessResult(request.loginType, token, loginResponse.userId, loginInfo.channel, loginResponse.accountName, loginResponse.accountTypes);
            resultDispatcher.dispatchResult(result, request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return request.loginType;
        }

        /**
         * For a non-guest login, a server user id that differs from the stored uid goes to
         * showAccountChanged and nothing is saved. A matching id is saved and reported the same
         * way as in onLoginResult.
         */
        @Override
        public void onLoginSuccess(String token, LoginResponse loginResponse, boolean isGuest) {
            // A guest-only login reports the GUEST channel and does not overwrite the stored record.
            if (isGuest) {
                LoginSuccessResult result = new LoginSuccessResult(request.loginType, token, loginResponse.userId, LoginType.GUEST, loginResponse.accountName, loginResponse.accountTypes);
                resultDispatcher.dispatchResult(result, request.getCallback());
            } else {
                if (!loginResponse.userId.equals(userInfo.uid)) {
                    showAccountChanged(token, loginResponse);
                } else {
                    ProviderRegistry registry = new ProviderRegistry(activity, request.sessionId);
                    LoginInfo last = registry.getLoginProvider().getLoginInfo();
                    LoginInfo loginInfo = new LoginInfo.Builder(loginResponse.userId, loginResponse.avatarUrl, loginResponse.accountName, loginResponse.token, LoginType.FACEBOOK, loginResponse.gameId, loginResponse.accountTypes)
                            .setPrevious(last)
                            .setExtras(new LoginInfo.FacebookCredentials(userId, accessToken))
                            .setRequestType(request.loginType)
                            .build();
                    new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(loginInfo);
                    LoginSuccessResult result = new LoginSuccessResult(request.loginType, token, loginResponse.userId, loginInfo.channel, loginResponse.accountName, loginResponse.accountTypes);
                    resultDispatcher.dispatchResult(result, request.getCallback());
                }
            }
        }

        /**
         * Reopens the SDK login; retryTask stays set, so the next SDK outcome comes back to this
         * task.
         */
        @Override
        protected void retry() {
            startFacebookLogin();
        }

        /**
         * Ends with an empty ApiError, the same result as a back press.
         */
        @Override
        protected void cancel() {
            resultDispatcher.dispatchResult(new CancelResult(request.loginType), request.getCallback());
        }
    }

    /**
     * Runs FacebookAuthTask with the given Facebook uid and token. For a BindRequest it also
     * passes the bind account and token, and the boolean argument is true for every scene except
     * LOGIN. The anonymous callback below turns the outcome into a logout, a cancel, a UI fallback
     * or a success.
     */
    private void loginWithFacebook(String userId, String accessToken) {
        LoginResultCallback accountLoginCallback = new LoginResultCallback(activity, request.loginType, activity.getString(R.string.netease_mpay_oversea__facebook), accountInfo == null ? null : accountInfo.uid) {
            @Override
            public void onError(int code, ApiError error) {
                // Here a "success" code means the server rejected the session without a transport
                // failure. With stored credentials the user is sent to the Facebook UI; otherwise
                // the result is a logout, and building LogoutResult resets MpayLoginManager.
                if (ErrorUtils.isSuccessCode(code)) {
                    if(useRetry) {
                        startFacebookLogin();
                        return;
                    }
                    LogoutResult logoutResult = new LogoutResult(request.loginType, error);
                    resultDispatcher.dispatchResult(logoutResult, request.getCallback());
                    return;
                }
                CancelResult cancelResult = new CancelResult(request.loginType, error);
                resultDispatcher.dispatchResult(cancelResult, request.getCallback());
            }

            @Override
            public void handleResult(String token, LoginResponse loginResponse, boolean isGuest) {
                deliverLogin(token, loginResponse, isGuest);
            }

            private void deliverLogin(String token, LoginResponse loginResponse, boolean isGuest) {
                // The server's accountType wins when it is known. Otherwise a guest-only login
                // reports GUEST and a normal login reports FACEBOOK.
                LoginType loginType = isGuest ? LoginType.GUEST : LoginType.FACEBOOK;
                // Example: for isGuest false with accountType UNKNOWN, the result is FACEBOOK; if
                // the server reports GUEST, GUEST is used whatever isGuest says.
                loginType = LoginType.UNKNOWN == loginResponse.accountType ? loginType : loginResponse.accountType;
                LoginSuccessResult result = new LoginSuccessResult(request.loginType, token, loginResponse.userId, loginType, loginResponse.accountName, loginResponse.accountTypes);
                resultDispatcher.dispatchResult(result, request.getCallback());
            }
        };
        // Requests that are not a BindRequest pass null for both bind fields.
        FacebookAuthTask accountTask = new FacebookAuthTask(activity, request.sessionId,
                userId, accessToken, request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).account : null,
                request instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) request).token : null,
                request.loginType, accountInfo == null ? null : accountInfo.uid, request.loginType != BaseApiRequest.Scene.LOGIN,
                accountLoginCallback);
        accountTask.execute();
    }

    /**
     * False for a null or logged-out record or a different channel. The parameter shadows the
     * field, so only the argument is checked.
     */
    private boolean matchesAccount(LoginInfo accountInfo, LoginType accountType) {
        if (accountInfo == null || !accountInfo.isLoggedIn() || accountType != accountInfo.channel) {
            return false;
        }
        return true;
    }

    /**
     * Puts the request in the "data" extra that onCreate reads back, then starts the Facebook
     * login entry of MpayActivity.
     */
    public static void launch(Activity activity, HandlerArgs.CallbackRequest request) {
        Intent intent = new Intent();
        intent.putExtra("data", request);
        MpayActivity.launchFacebookLogin(activity, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        // A failing cast or unreadable extra is logged and leaves request null. The next check
        // turns that into a LOGIN cancel with no callback, which finishWithResult returns to the
        // launching activity.
        try {
            request = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if (request == null || !(request instanceof HandlerArgs.CallbackRequest)) {
            resultDispatcher.dispatchResult(new CancelResult(BaseApiRequest.Scene.LOGIN), null);
            return;
        }
        // Stops before any SDK work when the current login response has no Facebook binding; the
        // cancel error text carries code 30.
        if (!MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.FACEBOOK)) {
            ErrorMessage errMsg = new ErrorMessage.MessageBuilder(request.sessionId)
                    .setTextResource(activity, R.string.netease_mpay_oversea__login_facebook_connect_err)
                    .setCode(activity, 30)
                    .build();
            // A missing loginType falls back to the LOGIN scene for this cancel.
            BaseApiRequest.Scene scene = request.loginType == null ? BaseApiRequest.Scene.LOGIN : request.loginType;
            resultDispatcher.dispatchResult(new CancelResult(scene, new ApiError(errMsg.getValue())), request.getCallback());
        } else {
            this.useRetry = false;

            ProviderRegistry registry = new ProviderRegistry(activity, request.sessionId);
            accountInfo = registry.getLoginProvider().getLoginInfo();

            // A retry task is created only when all of these hold: a stored record with a uid but
            // no access token, a plain LOGIN request, and SdkConfig.isSpeedTestEnabled set.
            if (accountInfo != null
                    && TextUtils.isEmpty(accountInfo.accessToken)
                    && !TextUtils.isEmpty(accountInfo.uid)
                    && request.loginType == BaseApiRequest.Scene.LOGIN
                    && SdkConfig.isSpeedTestEnabled) {
                retryTask = new RetryLoginTask();
            }

            // In the LOGIN scene, a logged-in FACEBOOK record with both saved Facebook id and
            // token skips the UI. If either value is empty, the code falls through to the UI.
            if (BaseApiRequest.Scene.LOGIN == request.loginType
                    && matchesAccount(accountInfo, LoginType.FACEBOOK)) {
                LoginInfo.FacebookCredentials credentials = (LoginInfo.FacebookCredentials) accountInfo.getChannelCredentials();
                if (credentials != null
                        && !TextUtils.isEmpty(credentials.fbUid)
                        && !TextUtils.isEmpty(credentials.fbAccessToken)) {
                    // Set before the request so that a server rejection reopens the Facebook UI
                    // instead of logging the user out.
                    useRetry = true;
                    loginWithFacebook(credentials.fbUid, credentials.fbAccessToken);
                    return;
                }
            }

            startFacebookLogin();
        }
    }

    /**
     * Before the first startFacebookLogin, callbackManager is null and results are not forwarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back always ends the flow with an empty cancel, and returning true marks the key as handled.
     */
    @Override
    public boolean onBackPressed() {
        resultDispatcher.dispatchResult(new CancelResult(request.loginType), request.getCallback());
        return true;
    }
}
