/*
 * Runs the Twitter sign-in screen of the SDK. onCreate reads a CallbackRequest from the intent's
 * "data" extra, checks the Twitter binding, loads the stored LoginInfo, picks a flow listener and
 * calls its start. Every listener's start calls tryCachedLogin. For the LOGIN scene with a stored
 * access token, it sends the OAuth echo headers of the active Twitter session to the server;
 * otherwise startAuthorization opens the Twitter authorize flow, and its callback sends the new
 * session's headers through TypedLoginTask or TwitterTask. Task results come back through the
 * chosen listener, which reports success, cancel or logout via resultDispatcher. The host must
 * forward onActivityResult here so the auth client can finish authorization.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.TwitterTask;
import com.netease.mpay.oversea.task.TypedLoginTask;
import com.netease.mpay.oversea.task.handlers.flow.FlowListener;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.Map;

public class TwitterLoginHandler extends ActivityHandler {

    private static final String tag = TwitterLoginHandler.class.getSimpleName();

    /**
     * Created lazily by getAuthClient. The same instance starts authorize and handles
     * onActivityResult, so the request code checked there belongs to the client that launched the
     * flow.
     */
    volatile TwitterAuthClient authClient;

    /**
     * The request read in onCreate; it stays null until then, and almost every other method
     * dereferences it.
     */
    private HandlerArgs.CallbackRequest loginParams;

    /**
     * The flow listener chosen in onCreate; every task result and error is routed to it.
     */
    private FlowListener handler;

    /**
     * Built in onCreate; it forwards onError and handleResult to handler and is passed to
     * TwitterTask.
     */
    private AccountTask.TaskCallback taskCallback;

    private Callback<TwitterSession> callback;

    /**
     * The stored login info read in onCreate, possibly null; its uid is passed to the tasks and to
     * the help URL as the previous account.
     */
    private LoginInfo account;

    // set when the stored account has an access token, allowing a silent login first
    private boolean hasCachedToken = false;


    public TwitterLoginHandler(Activity activity) {
        super(activity);
    }

    // OAuth echo headers of the session, serialized as a JSON object
    private String buildAuthJson(TwitterSession session) {
        String ret;
        // A null session yields a null string, which callers test with TextUtils.isEmpty and treat
        // as having no authorization.
        if (session == null) {
            ret = null;
        } else {
            final TwitterAuthToken authToken = session.getAuthToken();
            // Signing combines the app's consumer config from TwitterCore with the session's
            // token, so initTwitter must already have run.
            final TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
            OAuthSigning oAuthSigning = new OAuthSigning(authConfig, authToken);
            Map<String, String> authHeaders = oAuthSigning.getOAuthEchoHeadersForVerifyCredentials();
            JsonObject obj = new JsonObject();
            // Each echo header becomes one string property of the object, with the header name as
            // key and its value unchanged.
            for (Map.Entry<String,String> entry : authHeaders.entrySet()) {
                obj.addProperty(entry.getKey(), entry.getValue());
            }
            ret = obj.toString();
        }
        return ret;
    }

    /**
     * Builds the help page URL. With an empty uid it falls back to the key of the DeviceProvider
     * record, or null if there is no record. Callers in this class always pass a null uid and
     * source 5.
     */
    private String buildFaqUrl(String uid, int source) {
        String faq_uid = null;
        if (TextUtils.isEmpty(uid)) {
            DeviceProvider loader = new DeviceProvider(activity, loginParams.sessionId);
            ExtendedRecord record = loader.getRecord();
            faq_uid = record == null ? null : record.key;
        } else {
            faq_uid = uid;
        }

        String last_uid = account != null ? account.uid : null;

        return UrlRequest.HelpClientRequest.buildUrl(activity, loginParams.sessionId, faq_uid, last_uid, source);
    }

    /**
     * Reads the consumer key and secret through PlatformChecker, takes the debug flag from
     * SdkConfig, and initializes the Twitter SDK. tryCachedLogin calls it before every attempt, so
     * it runs once per attempt, retries included.
     */
    public static void initTwitter(Activity activity) {
        String consumerKey = PlatformChecker.getTwitterKey(activity);
        String consumerSecret = PlatformChecker.getTwitterSecret(activity);
        TwitterAuthConfig authConfig
                = new TwitterAuthConfig(consumerKey, consumerSecret);

        TwitterConfig twitterConfig = new TwitterConfig.Builder(activity)
                .twitterAuthConfig(authConfig)
                .debug(SdkConfig.isDebug)
                .build();
        Twitter.initialize(twitterConfig);
    }

    /**
     * Stores the request under "data", the same key onCreate reads back, before handing the intent
     * to MpayActivity.
     */
    public static void launch(Activity activity, HandlerArgs.CallbackRequest scene) {
        Intent intent = new Intent();
        intent.putExtra("data", scene);
        MpayActivity.launchTwitterLogin(activity, intent);
    }

    /**
     * Double-checked locking on the class object, with the volatile field, ensures that concurrent
     * first calls create only one client.
     */
    private TwitterAuthClient getAuthClient() {
        if (authClient == null) {
            synchronized (TwitterLoginHandler.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    /**
     * Chooses between a silent login and interactive authorization. The silent path needs three
     * things: the listener's scene is LOGIN, hasCachedToken is set, and the active session
     * produces non-empty headers. Failing any of them falls through to startAuthorization.
     */
    private void tryCachedLogin() {
        initTwitter(activity);
        if (handler.getScene().equals(BaseApiRequest.Scene.LOGIN)
                && hasCachedToken) { // login with a stored access token
            // The session manager may have no active session; buildAuthJson then returns null and
            // the interactive path is used.
            TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
            String authorization = buildAuthJson(session);
            if (!TextUtils.isEmpty(authorization)) {
                // The bind account and token are taken only when the request is a BindRequest; for
                // any other request both are passed as null.
                new TwitterTask(activity, loginParams.sessionId,
                        authorization, account == null? null : account.uid,
                        (loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest)loginParams).account : null),
                        loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest)loginParams).token : null,
                        handler.getScene(), taskCallback).execute();
                // Returning here skips startAuthorization; any later error reaches handler through
                // taskCallback.
                return;
            }
        }

        startAuthorization();
    }

    private void startAuthorization() {
        // A new callback is stored on every attempt, so the field holds the one passed to the
        // latest authorize call.
        callback = new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                String authorization = buildAuthJson(result.data);
                if (!TextUtils.isEmpty(authorization)) {
                    // Retry flows go through TypedLoginTask and report straight to handler. Other
                    // flows use TwitterTask with taskCallback, which also passes bind account and token
                    // when the request is a BindRequest.
                    if (handler instanceof RetryHandler) {
                        // The inline callback hands errors and results straight to handler,
                        // bypassing LoginResultCallback. This path passes no bind account or
                        // token.
                        new TypedLoginTask(activity, loginParams.sessionId,
                                authorization, account == null ? null : account.uid, handler.getScene(),
                                new AccountTask.TaskCallback() {
                                    @Override
                                    public void onError(int code, ApiError error) {
                                        handler.onError(code, error);
                                    }

                                    @Override
                                    public void onResult(String loginToken, LoginResponse loginResponse, boolean isGuest) {
                                        handler.onLoginSuccess(loginToken, loginResponse, isGuest);
                                    }
                                }).execute();
                    } else {
                        new TwitterTask(activity, loginParams.sessionId,
                                authorization, account == null? null : account.uid,
                                (loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest)loginParams).account : null),
                                loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest)loginParams).token : null,
                                handler.getScene(), taskCallback).execute();
                    }
                } else {
                    // Authorization succeeded but produced no headers. This is reported with the
                    // connect error text and code 10001, the same as a non-retry failure.
                    ApiError error = new ApiError(new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_twitter_connect_err)
                            .setCode(activity, null)
                            .build().getValue());
                    error.faqUrl = buildFaqUrl(null, 5);
                    handler.onError(10001, error);
                }
            }

            @Override
            public void failure(TwitterException e) {
                Log.d(tag, "error:" + e.getMessage());
                int msgId = R.string.netease_mpay_oversea__login_twitter_connect_err;
                int code = 10001;
                if (handler instanceof RetryHandler) {
                    msgId = R.string.netease_mpay_oversea__login_twitter_connect_retry;
                    code = 10002;
                }
                ApiError error = new ApiError(new ErrorMessage.MessageBuilder(loginParams.sessionId)
                        .setTextResource(activity, msgId)
                        .setCode(activity, null)
                        .build().getValue());
                error.faqUrl = buildFaqUrl(null, 5);
                handler.onError(code, error);
            }
        };
        // The Twitter SDK reports the outcome to callback after this activity's onActivityResult
        // forwards the result to the same client.
        getAuthClient().authorize(activity, callback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results whose request code differs from the auth client's are ignored.
        if (requestCode == getAuthClient().getRequestCode()) {
            getAuthClient().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is always consumed. It reports a cancel for the request's scene to the request's
        // callback.
        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType), loginParams.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        // A failed cast or deserialization is only logged, which leaves loginParams null for the
        // check below.
        try {
            loginParams = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // Without a request there is no callback to report to. A LOGIN cancel is dispatched with a
        // null callback, and nothing else is initialized.
        if (loginParams == null || !(loginParams instanceof HandlerArgs.CallbackRequest)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(BaseApiRequest.Scene.LOGIN), null);
            return;
        }
        // When the current login response does not report Twitter as bound, the screen ends with a
        // cancel that carries the connect error and code 30. A null loginType is reported as
        // LOGIN.
        if (!MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.TWITTER)) {
            ApiError error = new ApiError(
                    new ErrorMessage.MessageBuilder(loginParams.sessionId)
                    .setTextResource(activity, R.string.netease_mpay_oversea__login_twitter_connect_err)
                    .setCode(activity, 30)
                    .build().getValue());
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType == null ? BaseApiRequest.Scene.LOGIN : loginParams.loginType, error), loginParams.getCallback());
            return;
        }
        account = new ProviderRegistry(activity, loginParams.sessionId).getLoginProvider().getLoginInfo();
        // Both bind scenes use BindHandler whatever the stored account's state is.
        if (BaseApiRequest.Scene.BIND_USER == loginParams.loginType
                || BaseApiRequest.Scene.API_BIND == loginParams.loginType) {
            handler = new BindHandler();
        } else {
            // RetryHandler is used only when four things hold: a stored account exists, it is not
            // logged in, the scene is LOGIN, and SdkConfig.isSpeedTestEnabled is true. For
            // example, a null account or an API_LOGIN-style scene other than LOGIN gets
            // DefaultHandler.
            if (account == null || account.isLoggedIn() || (loginParams.loginType != BaseApiRequest.Scene.LOGIN
                    || !SdkConfig.isSpeedTestEnabled)) {
                handler = new DefaultHandler();
            } else {
                handler = new RetryHandler();
            }
        }

        if (account != null && !TextUtils.isEmpty(account.accessToken)) {
            hasCachedToken = true;
        }

        // LoginResultCallback receives the scene, the Twitter label and the stored uid. The
        // overrides pass everything to handler, so the chosen listener decides how results are
        // reported.
        taskCallback = new LoginResultCallback(activity, loginParams.loginType,
                activity.getString(R.string.netease_mpay_oversea__twitter),
                account != null ? account.uid : null) {
            @Override
            public void onError(int code, ApiError error) {
                handler.onError(code, error);
            }

            @Override
            public void handleResult(String token, LoginResponse response, boolean isGuest) {
                handler.onLoginSuccess(token, response, isGuest);
            }
        };

        // Starts the first attempt. Every handler's start leads to tryCachedLogin.
        handler.start();
    }

    /**
     * Plain login flow. It reports results straight to the request callback and does not save
     * login info itself.
     */
    public class DefaultHandler implements FlowListener {

        @Override
        public void start() {
            tryCachedLogin();
        }

        @Override
        public void onError(int code, ApiError error) {
            // 如果自动登录失败，尝试输入授权
            if (ErrorUtils.isSuccessCode(code) && hasCachedToken) {
                hasCachedToken = false;
                start();
            } else {
                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType, error), loginParams.getCallback());
            }
        }

        @Override
        public void onLoginSuccess(String loginToken, LoginResponse loginResponse, boolean isGuest) {
            // An account type of UNKNOWN falls back to GUEST for guest-only logins and TWITTER
            // otherwise.
            LoginType channel = isGuest ? LoginType.GUEST : LoginType.TWITTER;
            // For example, a non-guest login whose response has accountType UNKNOWN is reported as
            // TWITTER, while any known accountType is reported as is.
            LoginType accountType = LoginType.UNKNOWN == loginResponse.accountType ? channel : loginResponse.accountType;
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.LoginSuccessResult(loginParams.loginType, loginToken, loginResponse.userId,
                            accountType, loginResponse.accountName, loginResponse.accountTypes),
                    loginParams.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return loginParams.loginType;
        }
    }

    /**
     * Retry flow built on flow.RetryHandler. It saves the new login info itself and reports account
     * switches through showAccountChanged.
     */
    public class RetryHandler extends com.netease.mpay.oversea.task.handlers.flow.RetryHandler {

        /**
         * The base flow receives the activity, the request, the Twitter label and the stored
         * account; the methods below read request and userInfo from it.
         */
        public RetryHandler() {
            super(TwitterLoginHandler.this.activity, loginParams,
                    TwitterLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__twitter), account);
        }

        @Override
        public void start() {
            tryCachedLogin();
        }

        @Override
        protected void showError(ApiError error) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType, error), request.getCallback());
        }

        /**
         * The login info stored before this call becomes the previous record of the new TWITTER
         * LoginInfo. The new record is saved, and the channel of the saved record is what gets
         * reported.
         */
        @Override
        protected void onLoginResult(String loginToken, LoginResponse loginResponse) {
            LoginInfo loginInfo = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
            LoginInfo newLoginInfo = new LoginInfo.Builder(loginResponse.userId, loginResponse.avatarUrl, loginResponse.accountName,
                    loginResponse.token, LoginType.TWITTER, loginResponse.gameId, loginResponse.accountTypes)
                    .setPrevious(loginInfo)
                    .setRequestType(request.loginType)
                    .build();
            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(newLoginInfo);
            LoginType channel = newLoginInfo.channel;
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.LoginSuccessResult(request.loginType, loginToken, loginResponse.userId,
                            channel, loginResponse.accountName, loginResponse.accountTypes),
                    request.getCallback());
        }

        @Override
        public void onLoginSuccess(String loginToken, LoginResponse loginResponse, boolean isGuest) {
            // Guest-only logins are reported as GUEST and not saved here.
            if (isGuest) {
                resultDispatcher.dispatchResult(
                        new LoginResultHandler.LoginSuccessResult(request.loginType, loginToken, loginResponse.userId,
                                LoginType.GUEST, loginResponse.accountName, loginResponse.accountTypes),
                        request.getCallback());
            } else {
                // A userId that matches userInfo.uid is saved and reported like onLoginResult. A
                // different user is handed to showAccountChanged with the token and response,
                // which leaves the outcome to the base flow.
                if (loginResponse.userId.equals(userInfo.uid)) { // same account as the stored one
                    LoginInfo loginInfo = new ProviderRegistry(activity, request.sessionId)
                            .getLoginProvider().getLoginInfo();
                    LoginInfo newLoginInfo = new LoginInfo.Builder(loginResponse.userId, loginResponse.avatarUrl,
                            loginResponse.accountName, loginResponse.token, LoginType.TWITTER,
                            loginResponse.gameId, loginResponse.accountTypes)
                            .setPrevious(loginInfo)
                            .setRequestType(request.loginType)
                            .build();
                    new ProviderRegistry(activity, request.sessionId)
                            .getLoginProvider().saveLoginInfo(newLoginInfo);
                    LoginType channel = newLoginInfo.channel;
                    resultDispatcher.dispatchResult(
                             new LoginResultHandler.LoginSuccessResult(request.loginType, loginToken,
                                     loginResponse.userId, channel, loginResponse.accountName, loginResponse.accountTypes),
                            request.getCallback());
                } else {
                    showAccountChanged(loginToken, loginResponse);
                }
            }
        }

        @Override
        protected void retry() {
            // Clearing the flag makes tryCachedLogin skip the silent login and open interactive
            // authorization.
            hasCachedToken = false;
            tryCachedLogin();
        }

        @Override
        protected void cancel() {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType), request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return request.loginType;
        }
    }

    /**
     * Shares start, onLoginSuccess and getScene with DefaultHandler but never restarts on error.
     * An error code that ErrorUtils.isSuccessCode accepts is reported as a LogoutResult, and any
     * other code as a cancel.
     */
    public class BindHandler extends DefaultHandler {
        @Override
        public void onError(int code, ApiError error) {
            if (ErrorUtils.isSuccessCode(code)) {
                resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(loginParams.loginType, error), loginParams.getCallback());
            } else {
                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType, error), loginParams.getCallback());
            }
        }
    }
}
