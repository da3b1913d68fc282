/*
 * Runs the Steam web login. The page is loaded in the inherited web view, and it reports the
 * signed-in user as JSON through onUserLogin. The parsed response goes to one of two FlowListener
 * strategies chosen in onCreate. The retrying strategy is used when a known user has an id but no
 * access token on a plain login, and it asks before switching to a different Steam account; the
 * other strategy completes at once. Results reach the request's callback through resultDispatcher.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.flow.FlowListener;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.UrlRequest.HelpClientRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest.LoginUrlRequest;
import com.netease.mpay.oversea.tools.Logging;

public class SteamLoginHandler extends WebPageHandler {
    /**
     * Assigned in onCreate, so onUserLogin and the strategy callbacks depend on onCreate having
     * run first.
     */
    private FlowListener steamHandler;

    public SteamLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * Builds the help-page URL attached to a Steam error. An empty deviceId falls back to the
     * stored account record's key, which stays null when no record exists.
     */
    private String buildFaqUrl(String deviceId, int reason) {
        String deviceInfo = deviceId;
        if (TextUtils.isEmpty(deviceInfo)) {
            DeviceProvider loader = new DeviceProvider(activity, webRequest.sessionId);
            com.netease.mpay.oversea.storage.model.ExtendedRecord record = loader.getRecord();
            deviceInfo = record == null ? null : record.key;
        }
        // The user id comes from the stored login info and stays null when none is saved.
        ProviderRegistry providerRegistry = new ProviderRegistry(activity, webRequest.sessionId);
        com.netease.mpay.oversea.storage.model.LoginInfo account = providerRegistry.getLoginProvider().getLoginInfo();
        String userId = account != null ? account.uid : null;
        return HelpClientRequest.buildUrl(activity, webRequest.sessionId, deviceInfo, userId, reason);
    }

    public static void launchSteamLogin(Activity activity, HandlerArgs.AccountRequest args) {
        // The request travels serialized under the "data" extra; its callbacks stay in
        // HandlerArgs' static maps and are found again by key.
        Intent intent = new Intent();
        intent.putExtra("data", args);
        MpayActivity.launchSteamLogin(activity, intent);
    }

    private void completeLogin(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest, boolean showMessage) {
        // Starts from GUEST for a guest-only login and STEAM otherwise; any accountType the server
        // reports other than UNKNOWN replaces this default.
        com.netease.mpay.oversea.storage.model.LoginType accountType = isGuest ? com.netease.mpay.oversea.storage.model.LoginType.GUEST : com.netease.mpay.oversea.storage.model.LoginType.STEAM;
        if (com.netease.mpay.oversea.storage.model.LoginType.UNKNOWN != response.accountType) {
            accountType = response.accountType;
        }
        // Both callers pass true, so the response is always saved here before dispatch, and the
        // reported type becomes the saved record's channel rather than the type derived above.
        if (showMessage) {
            ProviderRegistry providerRegistry = new ProviderRegistry(activity, webRequest.sessionId);
            // The previous record is read before the save so that setPrevious receives the old
            // account.
            com.netease.mpay.oversea.storage.model.LoginInfo account = providerRegistry.getLoginProvider().getLoginInfo();
            account = new com.netease.mpay.oversea.storage.model.LoginInfo.Builder(response.userId, response.avatarUrl, response.accountName, response.token, accountType, response.gameId, response.accountTypes).setPrevious(account).setRequestType(webRequest.scene).build();
            new ProviderRegistry(activity, webRequest.sessionId).getLoginProvider().saveLoginInfo(account);
            accountType = account.channel;
        }
        resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(webRequest.scene, accessToken, response.userId, accountType, response.accountName, response.accountTypes), webRequest.getCallback());
    }

    private void cancelLogin() {
        ApiError userError = new ApiError(new ErrorMessage.MessageBuilder(webRequest.sessionId).setTextResource(activity, R.string.netease_mpay_oversea__login_steam_cancel).build().getValue());
        // A plain login shows the cancel message as an error dialog and finishes the activity; any
        // other scene dispatches a cancel result carrying the same message.
        if (Scene.LOGIN == webRequest.scene) {
            TaskLauncher.showErrorDialog(activity, null, MpayLoginCallback.ERR_LOGIN_FAILED, userError, webRequest.getCallback());
            activity.finish();
        } else {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(webRequest.scene, userError), webRequest.getCallback());
        }
    }

    private void reloadLoginPage() {
        webView.clearHistory();
        // Reloads from webRequest.url, so that field has to hold the login page URL for reloads
        // and retries to work.
        webView.loadUrl(webRequest.url);
    }

    /**
     * Fills the login URL arguments from userInfo. Its uid always goes in the access token slot;
     * for BIND_USER or API_BIND the uid also fills the session slot, and userInfo.accessToken
     * becomes the source account. Without userInfo all three are null. For example, a bind with
     * uid u1 and token t1 passes u1, u1, t1, while a plain login passes u1, null, null.
     */
    @Override
    protected String resolveUrl(@NonNull String url) {
        String sessionId = null;
        String accessToken = null;
        String sourceAccount = null;
        if (userInfo != null) {
            accessToken = userInfo.uid;
            if (Scene.BIND_USER == webRequest.scene || Scene.API_BIND == webRequest.scene) {
                sessionId = userInfo.uid;
                sourceAccount = userInfo.accessToken;
            } else {
                sessionId = null;
                sourceAccount = null;
            }
        }
        ProviderRegistry providerRegistry = new ProviderRegistry(activity, webRequest.sessionId);
        com.netease.mpay.oversea.storage.model.ExtendedRecord deviceRecord = providerRegistry.getDeviceProvider().getRecord();
        // The device key comes from the stored device record, and the Steam id comes from the
        // shared login response.
        return LoginUrlRequest.buildUrl(activity, webRequest.sessionId, deviceRecord.key, accessToken, sessionId, sourceAccount, webRequest.scene, MpayLoginManager.getInstance().getLoginResponse().getSteamId());
    }

    @Override
    protected void onBackRequested() {
        cancelLogin();
    }

    @Override
    public boolean onBackPressed() {
        // Walks back through the page history first, and cancels the login only when there is
        // none. Both branches return true, so the back press is always consumed.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        } else {
            cancelLogin();
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retrying strategy needs all four conditions: a known user, an empty access token, a
        // non-empty uid and the LOGIN scene. Anything else, including a null userInfo, gets the
        // fallback.
        if (this.userInfo != null && TextUtils.isEmpty(this.userInfo.accessToken) && !TextUtils.isEmpty(this.userInfo.uid) && Scene.LOGIN == webRequest.scene) {
            this.steamHandler = new SteamPrimaryCallback();
        } else {
            this.steamHandler = new SteamFallbackCallback();
        }
    }

    @Override
    public void onUserLogin(String userInfo) {
        Logging.log("QA", "onUserLogin:" + userInfo);
        com.netease.mpay.oversea.task.modules.response.LoginResponse result = BaseLoginRequest.fromJsonString(userInfo);
        // A response that fails to parse, or that lacks an avatar URL or user id, is treated as a
        // connection error with a help link and goes to the current strategy's onError.
        if (result == null || TextUtils.isEmpty(result.avatarUrl) || TextUtils.isEmpty(result.userId)) {
            String errorText = activity.getString(R.string.netease_mpay_oversea__login_steam_connect_err);
            ApiError steamError = new ApiError(new ErrorMessage.MessageBuilder(webRequest.sessionId).setText(errorText).setCode(activity, null).build().getValue());
            steamError.faqUrl = buildFaqUrl(null, 7);
            steamHandler.onError(10001, steamError);
        } else {
            ProviderRegistry providerRegistry = new ProviderRegistry(activity, webRequest.sessionId);
            com.netease.mpay.oversea.storage.model.ExtendedRecord deviceRecord = providerRegistry.getDeviceProvider().getRecord();
            // Both branches wrap steamHandler in a one-off callback and feed it the parsed
            // response at once, with the device key as the access token argument and isGuest
            // false. The fallback branch goes through LoginResultCallback, built with the scene,
            // the Steam label and the current uid; its overridden handleResult and onError forward
            // to steamHandler.
            if (steamHandler instanceof SteamPrimaryCallback) {
                AccountTask.TaskCallback callback = new AccountTask.TaskCallback() {
                    @Override
                    public void onError(int errorCode, ApiError error) {
                        steamHandler.onError(errorCode, error);
                    }

                    @Override
                    public void onResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
                        steamHandler.onLoginSuccess(accessToken, response, isGuest);
                    }
                };
                callback.onResult(deviceRecord.key, result, false);
            } else {
                LoginResultCallback callback = new LoginResultCallback(activity, webRequest.scene, activity.getString(R.string.netease_mpay_oversea__steam), this.userInfo != null ? this.userInfo.uid : null) {
                    @Override
                    public void onError(int errorCode, ApiError error) {
                        steamHandler.onError(errorCode, error);
                    }

                    @Override
                    public void handleResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
                        steamHandler.onLoginSuccess(accessToken, response, isGuest);
                    }
                };
                callback.onResult(deviceRecord.key, result, false);
            }
        }
    }

    /**
     * In the retrying strategy, start and retry both reload the login page, while showError and
     * cancel dispatch a cancel result. Scene and callback are read through the inherited request
     * field, which the constructor fills from webRequest.
     */
    private class SteamPrimaryCallback extends RetryHandler {
        public SteamPrimaryCallback() {
            super(SteamLoginHandler.this.activity, SteamLoginHandler.this.webRequest, SteamLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__steam), SteamLoginHandler.this.userInfo);
        }

        @Override
        public void start() {
            SteamLoginHandler.this.reloadLoginPage();
        }

        @Override
        protected void showError(ApiError userError) {
            SteamLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType, userError), request.getCallback());
        }

        /**
         * Saves the new login info with type STEAM whatever response.accountType says, unlike
         * completeLogin, then reports the saved record's channel.
         */
        @Override
        protected void onLoginResult(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response) {
            ProviderRegistry providerRegistry = new ProviderRegistry(activity, request.sessionId);
            com.netease.mpay.oversea.storage.model.LoginInfo account = providerRegistry.getLoginProvider().getLoginInfo();
            account = new com.netease.mpay.oversea.storage.model.LoginInfo.Builder(response.userId, response.avatarUrl, response.accountName, response.token, com.netease.mpay.oversea.storage.model.LoginType.STEAM, response.gameId, response.accountTypes).setPrevious(account).setRequestType(request.loginType).build();
            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(account);
            SteamLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(request.loginType, accessToken, response.userId, account.channel, response.accountName, response.accountTypes), request.getCallback());
        }

        @Override
        public void onLoginSuccess(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
            // Same Steam account as the current one logs in directly; otherwise the switch is confirmed first
            if (response.userId.equals(SteamLoginHandler.this.userInfo.uid)) {
                // Passing true saves the response as the stored login before success is
                // dispatched.
                SteamLoginHandler.this.completeLogin(accessToken, response, isGuest, true);
            } else {
                showAccountChanged(accessToken, response);
            }
        }

        @Override
        protected void retry() {
            SteamLoginHandler.this.reloadLoginPage();
        }

        @Override
        protected void cancel() {
            SteamLoginHandler.this.resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(request.loginType), request.getCallback());
        }

        @Override
        public Scene getScene() {
            return request.loginType;
        }
    }

    /**
     * The fallback strategy has no retry: errors become a cancel result for webRequest.scene, and
     * a successful login is saved and reported immediately.
     */
    private class SteamFallbackCallback implements FlowListener {
        @Override
        public void start() {
            reloadLoginPage();
        }

        @Override
        public void onError(int errorCode, ApiError error) {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(webRequest.scene, error), webRequest.getCallback());
        }

        @Override
        public void onLoginSuccess(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
            completeLogin(accessToken, response, isGuest, true);
        }

        @Override
        public Scene getScene() {
            return webRequest.scene;
        }
    }
}
