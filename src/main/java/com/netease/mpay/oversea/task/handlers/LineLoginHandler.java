/*
 * Runs a LINE login, bind or account switch inside the SDK's activity and reports a single result
 * through resultDispatcher. onCreate reads the CallbackRequest from the "data" extra and stops
 * early when it is missing or when the login response says LINE is not available. It then loads
 * the stored login info and picks a FlowListener: the retrying LineDefaultCallback for a LOGIN
 * whose stored account has a uid but no access token while speed test is on, otherwise
 * LineDirectCallback. Both listeners begin with startLineLogin, which either reuses the LINE SDK's
 * cached token or opens the LINE login screen with request code 91. The token from either path
 * goes to loginWithToken, whose task reports back to the chosen listener, and the listener ends in
 * deliverResult or an error result.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.handlers.flow.FlowListener;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;

public class LineLoginHandler extends ActivityHandler {
    /**
     * Set in onCreate. Every later method relies on it being non-null, because onCreate returns
     * before choosing a handler when it is null.
     */
    protected HandlerArgs.CallbackRequest request;
    protected com.netease.mpay.oversea.storage.model.LoginInfo accountInfo;

    private LineApiClient lineApiClient;

    /**
     * Chosen once in onCreate. Its class also decides which server task loginWithToken runs and
     * which error code onActivityResult reports.
     */
    protected FlowListener loginHandler;

    public LineLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * isGuest forces GUEST as the starting channel, but a non-UNKNOWN response.accountType
     * always wins over both choices.
     */
    private void deliverResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest, boolean isRefreshToken) {

        // Example: a non-guest result on this LINE handler with response.accountType UNKNOWN is
        // reported as LINE; the same call with accountType GUEST is reported as GUEST.
        com.netease.mpay.oversea.storage.model.LoginType channelType;

        if (isGuest) {
            channelType = com.netease.mpay.oversea.storage.model.LoginType.GUEST;
        } else {
            channelType = getChannelType();
        }

        if (com.netease.mpay.oversea.storage.model.LoginType.UNKNOWN != response.accountType) {
            channelType = response.accountType;
        }

        // When isRefreshToken is set, a new login info is built, linked to the previously stored
        // one and tagged with the request scene. It is saved for request.sessionId, and the
        // channel that gets reported is read back from that built info.
        if (isRefreshToken) {
            com.netease.mpay.oversea.storage.model.LoginInfo previous = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
            com.netease.mpay.oversea.storage.model.LoginInfo accountInfo = new com.netease.mpay.oversea.storage.model.LoginInfo.Builder(response.userId, response.avatarUrl, response.accountName, response.token, channelType, response.gameId, response.accountTypes).setPrevious(previous).setRequestType(request.loginType).build();
            ProviderRegistry providerRegistry = new ProviderRegistry(activity, request.sessionId);
            providerRegistry.getLoginProvider().saveLoginInfo(accountInfo); //当前登录帐号信息入数据中心
            channelType = accountInfo.channel;
        }

        // The result carries request.loginType as its scene and goes to the callback that came
        // with the request.
        resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(request.loginType, accessToken, response.userId, channelType, response.accountName, response.accountTypes), request.getCallback());
    }

    /**
     * Requires a logged-in stored account whose channel matches this handler's channel, so a
     * stored account of another channel never takes the cached-token path.
     */
    private boolean isAccountValid(com.netease.mpay.oversea.storage.model.LoginInfo accountInfo, com.netease.mpay.oversea.storage.model.LoginType channelType) {
        return accountInfo != null && accountInfo.isLoggedIn() && channelType == accountInfo.channel;
    }

    /**
     * The request travels serialized under "data", the key that onCreate reads back.
     */
    public static void launchLineLogin(Activity parent, HandlerArgs.CallbackRequest request) {
        Intent data = new Intent();
        data.putExtra("data", request);
        MpayActivity.launchLineLogin(parent, data);
    }

    protected void startLineLogin() {
        // A cached token is tried only for plain LOGIN and not again once the server refused it;
        // bind and switch scenes always show the LINE screen.
        boolean validAccount = !cachedTokenRefused && BaseApiRequest.Scene.LOGIN == request.loginType && isAccountValid(accountInfo, getChannelType());

        if (validAccount) {
            //上次登录
            lineApiClient = new LineApiClientBuilder(activity.getApplicationContext(), PlatformChecker.getLineChannelId(activity)).build();
            // Any failure here (no cached token, null response data, an SDK exception) falls
            // through to the LINE login screen.
            try {
                LineApiResponse<LineAccessToken> response = lineApiClient.getCurrentAccessToken();
                LineAccessToken responseData = response.getResponseData();

                String accessToken = responseData.getAccessToken();

                if (!TextUtils.isEmpty(accessToken)) {
                    //表明登录存在
                    hasAccessToken = true;
                    // The flag lets LineDirectCallback.onError tell a cached token that the server
                    // refused apart from a token fresh from the LINE screen.
                    loginWithToken(accessToken);
                    return;
                }
            } catch (Exception e) {
            }
        }

        //登录
        try {
            // The result comes back to onActivityResult under request code 91. If the intent
            // cannot be built or started, the listener gets error 10003.
            Intent loginIntent = LineLoginApi.getLoginIntent(activity, PlatformChecker.getLineChannelId(activity));
            activity.startActivityForResult(loginIntent, 91);
        } catch (Exception e) {
            loginHandler.onError(10003, null);
        }
    }

    private boolean hasAccessToken = false;
    /**
     * Only ever set to true. Once set, startLineLogin skips the cached token for the rest of this
     * handler's life, retries included.
     */
    private boolean cachedTokenRefused = false;

    public void reportError(ApiError error) {
        // A null loginType is reported as LOGIN.
        BaseApiRequest.Scene type = request.loginType == null ? BaseApiRequest.Scene.LOGIN : request.loginType;
        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(type, error), request.getCallback());
    }

    protected void loginWithToken(final String authToken) {
        // The LineDefaultCallback path uses PlatformLoginTask, whose callback forwards straight to
        // the listener. The direct path uses LoginTask wrapped in a LoginResultCallback, which may
        // show dialogs and reset the network config before forwarding. Both paths pass the stored
        // uid, or null when nothing is stored.
        if (loginHandler instanceof LineDefaultCallback) {
            new com.netease.mpay.oversea.task.PlatformLoginTask(activity, request.sessionId, authToken, getChannelType(), request.loginType, accountInfo != null ? accountInfo.uid : null, new com.netease.mpay.oversea.task.AccountTask.TaskCallback() {
                @Override
                public void onResult(String accessToken, LoginResponse response, boolean isGuest) {
                    loginHandler.onLoginSuccess(accessToken, response, isGuest);
                }

                @Override
                public void onError(int errorcode, ApiError error) {
                    loginHandler.onError(errorcode, error);
                }
            }).execute();
        } else {
            String account = null;
            String token = null;

            // Only a BindRequest supplies the account and token; every other request sends nulls.
            if (request instanceof HandlerArgs.BindRequest) {
                HandlerArgs.BindRequest bindRequest = (HandlerArgs.BindRequest) request;
                account = bindRequest.account;
                token = bindRequest.token;
            }

            // The boolean argument is true for every scene other than LOGIN.
            new com.netease.mpay.oversea.task.LoginTask(activity, request.sessionId, authToken, getChannelType(), account, token, request.loginType, accountInfo != null ? accountInfo.uid : null, request.loginType != BaseApiRequest.Scene.LOGIN, new LoginResultCallback(activity, request.loginType, activity.getString(R.string.netease_mpay_oversea__line), accountInfo != null ? accountInfo.uid : null) {
                @Override
                public void onError(int errorcode, ApiError error) {
                    loginHandler.onError(errorcode, error);
                }

                @Override
                public void handleResult(String accessToken, LoginResponse response, boolean isGuest) {
                    loginHandler.onLoginSuccess(accessToken, response, isGuest);
                }
            }).execute();
        }
    }

    /**
     * Every channel check, task and result in this class takes its channel from here, so an
     * override changes all of them at once.
     */
    protected com.netease.mpay.oversea.storage.model.LoginType getChannelType() {
        return com.netease.mpay.oversea.storage.model.LoginType.LINE;
    }

    /**
     * Goes back through startLineLogin, so the cached token is tried again unless the server has
     * already refused it.
     */
    protected void retryLogin() {
        startLineLogin();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored.
        if (requestCode == 91) {
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
            switch (result.getResponseCode()) {
                case SUCCESS:
                    try {
                        // A missing credential or token throws, and that case is reported the same
                        // way as a failed LINE result.
                        String accessToken = result.getLineCredential().getAccessToken().getAccessToken();
                        loginWithToken(accessToken);
                    } catch (Exception e) {
                        loginHandler.onError(loginHandler instanceof LineDefaultCallback ? 10002 : 10001, new ApiError(new ErrorMessage.MessageBuilder(request.sessionId).setTextResource(activity, R.string.netease_mpay_oversea__login_line_connect_err).setCode(activity, result.getErrorData().getHttpResponseCode()).build().getValue()));
                    }
                    break;
                // Every response code other than SUCCESS, a user cancel included, is reported as
                // an error: 10002 for LineDefaultCallback and 10001 for the direct flow, carrying
                // the HTTP code from the LINE error data.
                default:
                    loginHandler.onError(loginHandler instanceof LineDefaultCallback ? 10002 : 10001, new ApiError(new ErrorMessage.MessageBuilder(request.sessionId).setTextResource(activity, R.string.netease_mpay_oversea__login_line_connect_err).setCode(activity, result.getErrorData().getHttpResponseCode()).build().getValue()));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();

        try {
            // An extra of the wrong type throws, the exception is only logged, and request stays
            // null, which the check below handles.
            request = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // When request is null, the cancel is reported as LOGIN with no callback.
        if (request == null || !(request instanceof HandlerArgs.CallbackRequest)) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(BaseApiRequest.Scene.LOGIN, new ApiError(new ErrorMessage.MessageBuilder(null).setTextResource(activity, R.string.netease_mpay_oversea__login_line_connect_err).setCode(activity, 30).build().getValue())), null);
            return;
        }

        // 检查渠道是否可用
        boolean available = MpayLoginManager.getInstance().getLoginResponse().isAccountBound(getChannelType());
        // An unavailable channel ends the flow with a CancelResult carrying code 30, sent through
        // reportError.
        if (!available) {
            reportError(new ApiError(new ErrorMessage.MessageBuilder(request.sessionId).setTextResource(activity, R.string.netease_mpay_oversea__login_line_connect_err).setCode(activity, 30).build().getValue()));
            return;
        }

        // Must be loaded before the handler is chosen, because both the condition below and
        // LineDefaultCallback's constructor read accountInfo.
        accountInfo = new ProviderRegistry(activity, request.sessionId).getLoginProvider().getLoginInfo();
        // Example: a stored uid with an empty accessToken, scene LOGIN and speed test on selects
        // the retrying flow. A bind request, or any stored access token, selects the direct flow.
        if (null != accountInfo && TextUtils.isEmpty(accountInfo.accessToken) && !TextUtils.isEmpty(accountInfo.uid) && request.loginType == BaseApiRequest.Scene.LOGIN && SdkConfig.isSpeedTestEnabled) {
            loginHandler = new LineDefaultCallback();
        } else {
            loginHandler = new LineDirectCallback();
        }
        // Either handler's start() calls startLineLogin.
        loginHandler.start();
    }

    /**
     * Adds RetryHandler's retry and cancel handling. Errors become a CancelResult with the error,
     * retry restarts through retryLogin, and cancel sends a CancelResult with no error.
     */
    class LineDefaultCallback extends RetryHandler {

        public LineDefaultCallback() {
            super(LineLoginHandler.this.activity, LineLoginHandler.this.request, LineLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__line), LineLoginHandler.this.accountInfo);
        }

        @Override
        public void start() {
            LineLoginHandler.this.startLineLogin();
        }

        @Override
        protected void showError(ApiError error) {
            LineLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(this.request.loginType, error), this.request.getCallback());
        }

        @Override
        protected void onLoginResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response) {
            // Always treated as non-guest, and always saved (isRefreshToken true).
            LineLoginHandler.this.deliverResult(accessToken, response, false, true);
        }

        @Override
        public void onLoginSuccess(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
            // accountInfo is non-null here, because this handler is chosen only when a stored
            // account exists. The same user is saved and delivered; a different user is passed to
            // showAccountChanged.
            if (response.userId.equals(LineLoginHandler.this.accountInfo.uid)) {
                LineLoginHandler.this.deliverResult(accessToken, response, isGuest, true);
            } else {
                showAccountChanged(accessToken, response);
            }
        }

        @Override
        protected void retry() {
            LineLoginHandler.this.retryLogin();
        }

        @Override
        protected void cancel() {
            LineLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(this.request.loginType), this.request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return this.request.loginType;
        }
    }

    /**
     * One attempt, with a single fallback from a refused cached token to the LINE login screen.
     */
    private class LineDirectCallback implements FlowListener {

        @Override
        public void start() {
            LineLoginHandler.this.startLineLogin();
        }

        @Override
        public void onError(int errorcode, ApiError error) {
            // Only codes that ErrorUtils.isSuccessCode accepts can trigger the fallback or a
            // logout; every other code becomes a CancelResult.
            if (ErrorUtils.isSuccessCode(errorcode)) {
                if (hasAccessToken) {
                    // Cleared first, and the cached token skipped, so the retried login goes to the
                    // LINE screen and cannot loop back here again.
                    hasAccessToken = false;
                    cachedTokenRefused = true;
                    LineLoginHandler.this.startLineLogin();
                } else {
                    // The token came from the LINE screen, so the failure is reported as a
                    // LogoutResult for the request's scene.
                    LineLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(LineLoginHandler.this.request.loginType, error), LineLoginHandler.this.request.getCallback());
                }
            } else {
                LineLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(LineLoginHandler.this.request.loginType, error), LineLoginHandler.this.request.getCallback());
            }
        }

        @Override
        public void onLoginSuccess(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
            // Results from the direct flow are delivered without saving login info (isRefreshToken
            // false).
            LineLoginHandler.this.deliverResult(accessToken, response, isGuest, false);
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return LineLoginHandler.this.request.loginType;
        }
    }
}
