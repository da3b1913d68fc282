/*
 * Exposes the public SDK entry points for login, binding, account panels, migrate codes, payment,
 * receipt reporting and role sync, all tied to one Activity and app id. Each call builds a fresh
 * ProviderRegistry to read the stored LoginInfo or device record, then hands a request to
 * TaskLauncher, a page handler or a server task. The login-style methods wrap their flow in a
 * MpayLoginManager.LoginRunnable tagged with a LoginAction and pass it to MpayLoginManager.login.
 * The constructor sets process-wide SdkConfig values and initialises the shared MpayLoginManager,
 * whose cached login response several methods later read. Results reach the caller through the
 * callback given to each method, and a few methods also return a boolean.
 */
package com.netease.mpay.oversea;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.oversea.oauth.AuthDispatcher;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.model.NetworkConfig;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.handlers.ErrorDialogHandler;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.WebPageHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.MigrateCodeLoginRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.MapResponse;
import com.netease.mpay.oversea.task.modules.response.MessageResponse;
import com.netease.mpay.oversea.task.OrderTask;
import com.netease.mpay.oversea.task.ReportTask;
import com.netease.mpay.oversea.task.RoleUploadTask;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.widget.AlertPresenter;
import com.netease.mpay.oversea.widget.ConfirmInputDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MpayOverseaApi {
    /**
     * Used to build every ProviderRegistry and to launch every task and dialog; the constructor
     * does not reject null, and bind is the only method that checks it before use.
     */
    Activity activity;
    Context appContext;
    String appId;

    /**
     * Renders a map for logging as one "【key】: value" entry per line in the map's iteration order;
     * for example {a=1, b=2} gives "【a】: 1" and "【b】: 2" on two lines.
     */
    private String formatMap(Map<String, String> params) {
        if (params == null) {
            // Concatenating a null reference yields the text "null", which is what a null map logs
            // as.
            return "" + params;
        }
        StringBuilder sb = new StringBuilder();

        Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();

            sb.append("【");
            sb.append(entry.getKey());
            sb.append("】");
            sb.append(':').append(' ');
            sb.append(entry.getValue());
            // The newline is written only when another entry follows, so the result never ends
            // with a line break, and an empty map gives an empty string.
            if (iter.hasNext()) {
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Writes static SdkConfig fields, so creating a second instance overwrites the hosts and flags
     * set by the first.
     */
    public MpayOverseaApi(Activity activity, String appId, String testDomain, String currentDomain,
                          MpayConfig.GameLanguage Language) {
        this.activity = activity;
        if (activity != null) {
            appContext = activity.getApplicationContext();
        }
        this.appId = appId;
        // Test mode is switched on for every instance, whatever hosts are passed.
        SdkConfig.isTestMode = true;
        SdkConfig.currentHost = currentDomain;
        SdkConfig.testHost = testDomain;
        // The network config is read from stored provider data before MpayLoginManager is
        // initialised.
        final ProviderRegistry registry = new ProviderRegistry(this.activity, this.appId);
        NetworkConfig networkConfig = registry.getSdkConfigProvider().getNetworkConfig();

        // Both flags are copied before MpayLoginManager.init runs, so the manager starts with them
        // already set.
        SdkConfig.isSpeedTestEnabled = networkConfig.speedTestEnabled;
        SdkConfig.isPermissionGranted = networkConfig.permissionGranted;
        Logging.log("api url:" + SdkConfig.activeHost);
        // Later methods read the login response cached by this singleton, so this initialisation
        // has to happen before them.
        MpayLoginManager.getInstance().init(this.activity, this.appId, Language);
        // With a null id and map this submits a ReportTask for an already logged-in account; with
        // no logged-in account it only logs and returns false.
        sendReceiptInfo(null, null);
    }

    /**
     * Same as loginWithTypeAndIds with no uid or token; channelLogin and login call it this way.
     */
    private boolean loginWithType(LoginType type, Scene scene, MpayLoginCallback loginCallback)
            throws IllegalArgumentException {
        return loginWithTypeAndIds(null, null, type, scene, loginCallback);
    }

    /**
     * Picks the TaskLauncher method matching the channel and returns true once one is started; a
     * type with no branch throws IllegalArgumentException, which channelLogin and login catch and
     * turn into a failure report.
     */
    private boolean loginWithTypeAndIds(String uid, String token, LoginType type, Scene scene,
                                        MpayLoginCallback loginCallback) throws IllegalArgumentException {
        // One BindRequest serves every branch except STEAM; bind passes the current uid and token,
        // while the other callers pass nulls.
        HandlerArgs.BindRequest request = new HandlerArgs.BindRequest(appId, uid, token, scene, loginCallback);
        if (type.equals(LoginType.GOOGLE)) {
            TaskLauncher.runGoogleLoginTask(activity, request);
        } else if (type.equals(LoginType.GUEST)) {
            TaskLauncher.runDialogTask(activity, request);
        } else if (type.equals(LoginType.FACEBOOK)) {
            TaskLauncher.runFacebookLoginTask(activity, request);
        } else if (type.equals(LoginType.LINE)) {
            TaskLauncher.runLineLoginTask(activity, request);
        } else if (type.equals(LoginType.LINE_GAME)) {
            TaskLauncher.runLineGameLoginTask(activity, request);
        } else if (type.equals(LoginType.TWITTER)) {
            TaskLauncher.runTwitterLoginTask(activity, request);
        } else if (type.equals(LoginType.DMM)) {
            TaskLauncher.runDmmLoginTask(activity, request);
        } else if (type.equals(LoginType.AMAZON)) {
            TaskLauncher.runAmazonLoginTask(activity, request);
        } else if (type.equals(LoginType.STEAM)) {
            // STEAM builds an AccountRequest from the Steam id in the login manager's cached
            // response, so the uid and token passed in are not forwarded for this channel.
            HandlerArgs.AccountRequest steamRequest = new HandlerArgs.AccountRequest(this.appId, scene,
                    MpayLoginManager.getInstance().getLoginResponse().getSteamId(), null, loginCallback);
            TaskLauncher.runSteamLoginTask(this.activity, steamRequest);
        } else if (type.equals(LoginType.GUEST)) {
            TaskLauncher.runDialogTask(activity, request);
        } else {
            // Reached for any type not matched above, so the true below is returned only after a
            // task was launched.
            throw new IllegalArgumentException();
        }
        return true;
    }

    /**
     * Submits a ReportTask for the stored account and returns submit()'s result; returns false
     * without any report when no login is stored or the stored one is not logged in.
     */
    private boolean sendReceiptInfo(String transactionId, HashMap<String, String> kvMap) {
        final ProviderRegistry registry = new ProviderRegistry(this.activity, this.appId);
        final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

        if (loginInfo == null || !loginInfo.isLoggedIn()) {
            Logging.log("Enter setReceiptInfo, user has logout");
            return false;
        } else {
            // transactionId and kvMap are passed through unchanged, including the nulls the
            // constructor passes.
            return new ReportTask(activity, appId, loginInfo, transactionId, kvMap).submit();
        }
    }

    /**
     * Only ERR_NETWORK (1001) counts as retryable; for example ERR_REQUIRE_LOGIN (1006) from
     * autoLogin with no stored token returns false.
     */
    public static boolean canRetryAutoLogin(int errorCode) {
        return MpayLoginCallback.ERR_NETWORK == errorCode;
    }

    /**
     * Refreshes the stored session under LoginAction.AUTO_LOGIN; it never starts a fresh channel
     * login itself.
     */
    public void autoLogin(final MpayLoginCallback callback) throws Exception {
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(
                MpayLoginManager.LoginAction.AUTO_LOGIN) {
            @Override
            public void run() {
                final ProviderRegistry registry = new ProviderRegistry(activity, appId);
                final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

                // Unlike login, an empty token is not recovered here: the caller gets
                // ERR_REQUIRE_LOGIN with an empty message, while login would retry through the
                // stored channel.
                if (loginInfo == null || TextUtils.isEmpty(loginInfo.accessToken)) {
                    callback.onFailure(MpayLoginCallback.ERR_REQUIRE_LOGIN, "");
                } else {
                    // A non-empty token is masked as asterisks in this log; the line calls name()
                    // on loginInfo.channel, so it relies on a stored channel.
                    Logging.log("LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:"
                            + (TextUtils.isEmpty(loginInfo.accessToken) ? "" : "******") + "\ntype:"
                            + loginInfo.channel.name() + "\naccount:" + loginInfo.email);
                    // A stored token is refreshed in Scene.REFRESH with the full LoginInfo passed
                    // along.
                    TaskLauncher.runDialogTaskWithAccount(activity,
                            new HandlerArgs.CallbackRequest(appId, Scene.REFRESH, callback), loginInfo);
                }
            }
        });
    }

    /**
     * Links another channel to the logged-in account; a null callback or a missing or finishing
     * activity throws before any work, and every later outcome goes to the callback.
     */
    public void bind(final int cType, final MpayBindCallback callback) throws Exception {
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (this.activity == null || this.activity.isFinishing()) {
            throw new Exception("Activity is null or Activity is finishing");
        }
        final ProviderRegistry registry = new ProviderRegistry(this.activity, this.appId);
        final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

        // A bind needs a logged-in account with a known channel and a non-empty list of supported
        // channels.
        if ((loginInfo == null) || !loginInfo.isLoggedIn() || loginInfo.channel == null
                || (loginInfo.supportedChannels == null || loginInfo.supportedChannels.isEmpty())) {

            // The failure message is null here, unlike the empty string used by the login-style
            // methods.
            callback.onFailure(MpayLoginCallback.ERR_REQUIRE_LOGIN, null);
        } else {
            LoginType bindType = LoginType.fromValue(cType);
            // GUEST and UNKNOWN are refused as bind targets with code 1007.
            if (LoginType.GUEST == bindType || LoginType.UNKNOWN == bindType) {
                callback.onFailure(1007, null);
            } else {
                // Runs the channel task in Scene.API_BIND with the current uid and token, and the
                // adapter below converts login-flow results into bind-callback calls.
                loginWithTypeAndIds(loginInfo.uid, loginInfo.accessToken, bindType, Scene.API_BIND,
                        new MpayLoginCallback() {
                            @Override
                            public void onLoginSuccess(User user) {
                                callback.onBindSuccess(user);
                            }

                            @Override
                            public void onDialogFinish(User user) {
                                // A null user is reported as CLOSE_USER_CENTER rather than as a
                                // bind success.
                                if (user != null) {
                                    callback.onBindSuccess(user);
                                } else {
                                    callback.onFailure(CLOSE_USER_CENTER, null);
                                }
                            }

                            @Override
                            public void onUserLogout() {
                                callback.onUserLogout();
                            }

                            @Override
                            public void onFailure(int errorCode, String message) {
                                int code = errorCode;
                                // The generic login failure 1002 becomes ERR_BIND_FAILED 1003, and
                                // every other code passes through unchanged.
                                if (code == ERR_LOGIN_FAILED) {
                                    code = MpayLoginCallback.ERR_BIND_FAILED;
                                }
                                callback.onFailure(code, message);
                            }
                        });
            }
        }
    }

    /**
     * Logs in through the channel given by cType under LoginAction.CHANNEL_LOGIN, first asking for
     * confirmation when a stored guest account would be replaced by a non-guest channel.
     */
    public void channelLogin(final int cType, final MpayLoginCallback callback) throws Exception {
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.CHANNEL_LOGIN) {
            @Override
            public void run() {
                final LoginType loginType = LoginType.fromValue(cType);

                boolean needConfirm = false;
                // A non-guest target is only a candidate for confirmation at this point; choosing
                // GUEST never shows the dialog.
                if (!loginType.equals(LoginType.GUEST)) {
                    needConfirm = true;
                }
                if (needConfirm) {
                    final ProviderRegistry registry = new ProviderRegistry(activity, appId);
                    final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();
                    // The dialog is kept only when the stored account's channel is GUEST, so a
                    // device with no stored login, or with a non-guest account, goes straight to
                    // the login.
                    needConfirm = loginInfo != null && LoginType.GUEST == loginInfo.channel ;
                    String tips = null;
                    if (loginInfo != null) {
                        tips = loginInfo.uid;
                    }
                }
                if (needConfirm) {
                    // The positive button continues with the channel login; the negative button
                    // reports ERR_LOGIN_FAILED with the cancel text.
                    new ConfirmInputDialog(activity).showConfirmInputDialog(
                            Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__login_guest_switch_account_warnning),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // An unsupported channel is reported as ERR_LOGIN_FAILED
                                        // with the not-supported text, the same as on the path
                                        // without the dialog.
                                        loginWithType(loginType, Scene.LOGIN_BIND, callback);
                                    } catch (IllegalArgumentException exception) {
                                        callback.onFailure(MpayLoginCallback.ERR_LOGIN_FAILED,
                                                Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__login_channel_not_support));
                                    }
                                }
                            },new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onFailure(MpayLoginCallback.ERR_LOGIN_FAILED,
                                            Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__login_error_cancel));
                                }
                            }
                    );
                } else {
                    try {
                        // Same call and error handling as the confirmed branch above, only without
                        // the dialog.
                        loginWithType(loginType, Scene.LOGIN_BIND, callback);
                    } catch (IllegalArgumentException exception) {
                        callback.onFailure(MpayLoginCallback.ERR_LOGIN_FAILED,
                                Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__login_channel_not_support));
                    }
                }
            }
        });
    }

    public void enableDebugMode(boolean isEnable) {
        // Has an effect only when the cached login response is switchable; otherwise both flags
        // keep their values. isRefreshing also gates the role-sync result dialog in syncRoleInfo.
        if (MpayLoginManager.getInstance().getLoginResponse().isSwitchable) {
            SdkConfig.isRefreshing = isEnable;
            SdkConfig.isDebug = isEnable;
        }
    }

    public void enableRequestSdcardPermission(boolean isEnable) {
        MpayLoginManager.getInstance().setPermissionCheck(isEnable);
    }

    /**
     * Opens a web page that generates a migrate code for the current account, under
     * LoginAction.GENERATE_MIGRATE_CODE.
     */
    public void generateMigrateCode(final MpayLoginCallback loginCallback) throws Exception {
        MpayLoginManager.getInstance().login(this.activity, this.appId, loginCallback,
                new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.GENERATE_MIGRATE_CODE) {
                    @Override
                    public void run() {
                        ExtendedRecord extendedRecord = new ProviderRegistry(MpayOverseaApi.this.activity,
                                MpayOverseaApi.this.appId).getDeviceProvider().getRecord();
                        LoginInfo loginInfo = new ProviderRegistry(MpayOverseaApi.this.activity, MpayOverseaApi.this.appId)
                                .getLoginProvider().getLoginInfo();
                        // Needs both a stored device key and a stored non-empty access token;
                        // missing either gives ERR_REQUIRE_LOGIN with an empty message.
                        if ((extendedRecord == null) || (TextUtils.isEmpty(extendedRecord.key)) || (loginInfo == null)
                                || (TextUtils.isEmpty(loginInfo.accessToken))) {

                            loginCallback.onFailure(MpayLoginCallback.ERR_REQUIRE_LOGIN, "");
                        } else {
                            // The page URL is built from the app id, the device key and the stored
                            // uid.
                            String url = UrlRequest.MigrateCodeGenerateRequest.buildUrl(MpayOverseaApi.this.activity,
                                    MpayOverseaApi.this.appId, extendedRecord.key, loginInfo.uid);

                            HandlerArgs.AccountRequest params = new HandlerArgs.AccountRequest(
                                    MpayOverseaApi.this.appId, Scene.DYNAMIC_WEB, url, "", loginCallback);

                            // The page is launched as Scene.DYNAMIC_WEB with the caller's
                            // callback, so its results go straight to the caller.
                            WebPageHandler.launch(MpayOverseaApi.this.activity, params);
                        }
                    }
                });
    }

    public boolean getThirdPartyCredentials(int cType, SyncApiAuthCallback callback) {
        // The boolean comes directly from AuthDispatcher; this class adds no checks.
        return AuthDispatcher.syncApiAuth(this.activity, this.appId, cType, callback);
    }

    public boolean isThirdPartyAuthValid(int cType, CheckApiAuthCallback callback) {
        return AuthDispatcher.checkApiAuth(this.activity, this.appId, cType, callback);
    }

    /**
     * Main login flow: with no stored account it starts a new login, with a stored token it
     * refreshes that account, and with an empty token it retries through the stored channel.
     */
    public void login(final MpayLoginCallback callback) throws Exception {
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.LOGIN) {

            @Override
            public void run() {
                final ProviderRegistry registry = new ProviderRegistry(activity, appId);
                final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

                // 新账号登录
                if (loginInfo == null) {
                    Logging.log("====new account login=====");
                    // When the cached login response reports a GOOGLE binding, a new login goes to
                    // the Google task in Scene.QUERY; otherwise it goes to the dialog task in
                    // Scene.LOGIN.
                    if (MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.GOOGLE)) {
                        TaskLauncher.runGoogleLoginTask(activity, new HandlerArgs.CallbackRequest(appId, Scene.QUERY, callback));
                    } else {
                        TaskLauncher.runDialogTask(activity, new HandlerArgs.CallbackRequest(appId, Scene.LOGIN, callback));
                    }
                } else {
                    Logging.log("LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:"
                            + (TextUtils.isEmpty(loginInfo.accessToken) ? "" : "******") + "\ntype:"
                            + loginInfo.channel.name() + "\naccount:" + loginInfo.email);

                    // 已登录，token失效情况
                    if (TextUtils.isEmpty(loginInfo.accessToken)) {
                        // resolveAvailableChannel works on loginInfo before the retry, and the
                        // next log records the uid, token state and channel that are then used.
                        loginInfo.resolveAvailableChannel();
                        Logging.log("new LoginInfo:\nuid:" + loginInfo.uid + "\ntoken:"
                                + (TextUtils.isEmpty(loginInfo.accessToken) ? "" : "******") + "\ntype:"
                                + loginInfo.channel.name() + "\naccount:" + loginInfo.email);
                        try {
                            // The retry runs in Scene.LOGIN through loginInfo.channel with no uid
                            // or token.
                            loginWithType(loginInfo.channel, Scene.LOGIN, callback);
                        } catch (IllegalArgumentException exception) {
                            // When the channel has no login task, an error dialog with code 1002
                            // and the login-expired text is shown instead, and dismissing it opens
                            // the user center with the same callback.
                            TaskLauncher.showErrorDialogWithListener(activity, appId, 1002,
                                    new ApiError(1002, R.string.netease_mpay_oversea__login_expired,
                                            null), new ErrorDialogHandler.DismissCallback() {

                                        @Override
                                        public void onDismissed() {
                                            Log.d("onDialogDismiss", "onDialogDismiss");
                                            try {
                                                // openUserCenter declares Exception, which this
                                                // listener cannot rethrow, so the message is only
                                                // logged.
                                                openUserCenter(callback);
                                            } catch (Exception e) {
                                                Logging.log(e.getMessage());
                                            }
                                        }
                                    });
                        }
                    } else {
                        // 已登录，token未失效
                        TaskLauncher.runDialogTaskWithAccount(activity,
                                new HandlerArgs.CallbackRequest(appId, Scene.REFRESH, callback), loginInfo);
                    }
                }

            }
        });
    }

    /**
     * Clears the stored login info through the login provider; no server call is made and no
     * callback fires.
     */
    public void logout() {
        final ProviderRegistry registry = new ProviderRegistry(activity, appId);
        registry.getLoginProvider().clearLoginInfo();
    }

    /**
     * Runs the inherit-login task for a migrate code, queued under LoginAction.OPEN_BIND_CENTER,
     * the same action openBindCenter uses.
     */
    public void migrateCodeLogin(final MpayLoginCallback loginCallback) throws Exception {
        MpayLoginManager.getInstance().login(this.activity, this.appId, loginCallback,
                new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.OPEN_BIND_CENTER) {
                    @Override
                    public void run() {
                        // As in generateMigrateCode, the page needs a device key; otherwise the
                        // caller gets ERR_REQUIRE_LOGIN.
                        ExtendedRecord extendedRecord = new ProviderRegistry(MpayOverseaApi.this.activity,
                                MpayOverseaApi.this.appId).getDeviceProvider().getRecord();
                        if ((extendedRecord == null) || (TextUtils.isEmpty(extendedRecord.key))) {
                            loginCallback.onFailure(MpayLoginCallback.ERR_REQUIRE_LOGIN, "");
                            return;
                        }

                        // The URL combines the device key with the inherit id from the login
                        // manager's cached response; no stored LoginInfo is required here.
                        String url = MigrateCodeLoginRequest.buildUrl(MpayOverseaApi.this.activity, MpayOverseaApi.this.appId,
                                extendedRecord.key, MpayLoginManager.getInstance().getLoginResponse().getInheritId());

                        HandlerArgs.InheritLoginParams params = new HandlerArgs.InheritLoginParams(MpayOverseaApi.this.appId,
                                url, true, loginCallback);
                        // The true flag and the callback go to the task inside InheritLoginParams.
                        TaskLauncher.runInheritLoginTask(MpayOverseaApi.this.activity, params);
                    }
                });
    }

    /**
     * Shows the bind panel for the logged-in account, under LoginAction.OPEN_BIND_CENTER.
     */
    public void openBindCenter(final MpayLoginCallback callback) throws Exception {
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.OPEN_BIND_CENTER) {
            @Override
            public void run() {
                final ProviderRegistry registry = new ProviderRegistry(activity, appId);
                final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

                if ((loginInfo == null) || !loginInfo.isLoggedIn()) {
                    // With no logged-in account, an error dialog with code 1003 and the
                    // login-required text is shown, and the callback is passed along with it.
                    TaskLauncher.showErrorDialog(activity, appId, 1003, new ApiError(
                            1003,
                            R.string.netease_mpay_oversea__bind_error_required_login, null), callback);
                } else {
                    // The panel gets uid, token, current channel and the supported channels of the
                    // stored account.
                    TaskLauncher.runAltPanelTask(activity, new HandlerArgs.AccountRecord(appId, loginInfo.uid,
                            loginInfo.accessToken, loginInfo.channel, loginInfo.supportedChannels, callback));
                }
            }
        });
    }

    /**
     * Opens the user-center panel whether or not anyone is logged in; login uses this as the
     * fallback after an unsupported channel.
     */
    public void openUserCenter(final MpayLoginCallback callback) throws Exception {
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.OPEN_USER_CENTER) {
            @Override
            public void run() {
                final ProviderRegistry registry = new ProviderRegistry(activity, appId);
                final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

                String uid = null;
                String token = null;
                LoginType channel = null;
                ArrayList<LoginType> types = null;

                // Without stored login info, uid, token, channel and types all stay null and are
                // passed to the panel that way.
                if (loginInfo != null) {
                    uid = loginInfo.uid;
                    token = loginInfo.accessToken;
                    channel = loginInfo.channel;
                    types = loginInfo.supportedChannels;
                }
                TaskLauncher.runPanelTask(activity, new HandlerArgs.AccountRecord(appId, uid, token, channel, types, callback));
            }
        });
    }

    /**
     * Result codes: 2001 for an invalid request or a failed order, 2004 when no user is logged in,
     * no device record is stored or the server returns error 100.
     */
    public void pay(final PaymentRequest request, final PaymentCallback callback) {
        // A null or invalid request ends at once with 2001; see PaymentRequest.isValid for the
        // fields it checks.
        if (request == null || !request.isValid()) {
            callback.onPaymentFinish(2001);
        } else {
            final ProviderRegistry registry = new ProviderRegistry(this.activity, this.appId);
            final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

            // The login is checked before the device record, so a logged-out user gets 2004
            // whether or not a record exists.
            if ((loginInfo == null) || !loginInfo.isLoggedIn()) {
                callback.onPaymentFinish(2004);
            } else {
                ExtendedRecord extendedRecord = new ProviderRegistry(this.activity, this.appId).getDeviceProvider()
                        .getRecord();
                // Without a device record the device session has ended, as with no login.
                if (extendedRecord == null) {
                    callback.onPaymentFinish(2004);
                    return;
                }
                // Creates the server order from the device key, the login and every request field;
                // the ServerApiCallback below maps its outcome to payment codes.
                new OrderTask(this.activity, this.appId, extendedRecord.key, loginInfo, request.type, request.currency,
                        request.orderId, request.goodsId, request.goodsName, request.goodsCount, request.price,
                        request.orderInfo, new ServerApiCallback() {
                    // A missing response or empty message leaves nothing to pay, reported as 2001.
                    public void onOrderCreated(MessageResponse response) {
                        if ((response == null) || TextUtils.isEmpty(response.message)) {
                            callback.onPaymentFinish(2001);
                        } else {
                            // The server's message goes to startPayment together with the caller's
                            // callback.
                            TaskLauncher.startPayment(activity, appId, response.message,
                                    callback);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, ApiError error) {
                        // Server error 100 maps to 2004, the same code as a missing login, and
                        // every other error maps to 2001.
                        if (errorCode == 100) {
                            callback.onPaymentFinish(2004);
                        } else {
                            callback.onPaymentFinish(2001);
                        }
                    }

                    @Override
                    public void onSuccess(Object result) {
                        // The generic result is cast to MessageResponse and handled by
                        // onOrderCreated.
                        onOrderCreated((MessageResponse) result);
                    }
                }).execute();
            }
        }
    }

    public void presentAccountSwitch(final MpayLoginCallback callback) throws Exception {
        // Runs the flow task under LoginAction.OPEN_SWITCH_CENTER with SilentLoginParams holding
        // the app id, false and the callback; no stored login is read here.
        MpayLoginManager.getInstance().login(activity, appId, callback, new MpayLoginManager.LoginRunnable(MpayLoginManager.LoginAction.OPEN_SWITCH_CENTER) {
            @Override
            public void run() {
                HandlerArgs.SilentLoginParams params = new HandlerArgs.SilentLoginParams(
                        MpayOverseaApi.this.appId, false, callback);

                TaskLauncher.runFlowTask(activity, params);
            }
        });
    }

    public boolean reset() {
        // Always returns false and changes nothing.
        return false;
    }

    /**
     * 设置语言
     *
     * @param lang 语言
     */
    public void setLanguage(MpayConfig.GameLanguage lang) {
        // Delegates to the login manager; this class keeps no language of its own.
        MpayLoginManager.getInstance().setLanguage(lang);
    }

    public boolean setReceiptInfo(String paymentTransactionId, HashMap<String, String> kvMap) {
        // Returns false without a report when the activity is null, the map is null or empty, or
        // the transaction id is empty.
        if ((activity == null) || (kvMap == null) || (kvMap.isEmpty())
                || TextUtils.isEmpty(paymentTransactionId)) {
            return false;
        }
        // Can still return false when nobody is logged in, since sendReceiptInfo checks the stored
        // login.
        return sendReceiptInfo(paymentTransactionId, kvMap);
    }

    /**
     * 上传角色信息
     */
    public void syncRoleInfo(final String roleId, final Map<String, String> roleInfo) {
        // The role map is logged before any check, so it appears in the log even when the call is
        // then ignored.
        Logging.log("Enter syncRoleInfo \n" + formatMap(roleInfo));

        // Ignored quietly with no activity or an empty role id; the method has no return value or
        // callback to signal this.
        if (this.activity == null || TextUtils.isEmpty(roleId)) {
            return;
        }

        final ProviderRegistry registry = new ProviderRegistry(this.activity, this.appId);
        final LoginInfo loginInfo = registry.getLoginProvider().getLoginInfo();

        if (loginInfo == null || !loginInfo.isLoggedIn()) {
            Logging.log("Enter syncRoleInfo, user has logout");
        } else {
            // 只处理当前登录用户
            if (!loginInfo.uid.equals(roleId)) {
                // The role id must equal the stored uid; for example roleId "42" with uid "43"
                // uploads nothing and logs nothing more.
                return;
            }

            // Uploads the role map for the stored login; both success and failure only log, and
            // also show a dialog when allowed below.
            new RoleUploadTask(this.activity, this.appId, loginInfo, roleInfo, new RoleUploadTask.RoleUploadCallback() {
                private void showLog(String title, String content) {
                    Logging.log("*****************");
                    // The dialog appears only with SdkConfig.isRefreshing set, an existing
                    // activity and a call on the main thread, since Android dialogs must be shown
                    // from the UI thread.
                    if (SdkConfig.isRefreshing && MpayOverseaApi.this.activity != null
                            && Looper.myLooper() == Looper.getMainLooper()) {
                        AlertPresenter.AlertBuilder.scrollDialog(MpayOverseaApi.this.activity, title + "\n" + content,
                                MpayOverseaApi.this.activity.getString(R.string.netease_mpay_oversea__confirm_sure), null)
                                .show();
                    }
                    Logging.log("*****************");
                }

                @Override
                public void onUploadSucceeded(MapResponse response, String message) {
                    if (response != null) {
                        // A null response shows nothing, not even the success message.
                        showLog(message, formatMap(response.params));
                    }
                }

                @Override
                public void onUploadFailed(int errorCode, String codeDesc, String title) {
                    // The failure title and code description are logged and, when allowed, shown
                    // in the same dialog.
                    showLog(title, codeDesc);

                }
            }).execute();
        }
    }
}
