/*
 * Coordinates the SDK's login flow as a process-wide singleton. login() throttles repeated actions
 * and may ask for storage permission. doLogin() then either runs the requested action at once or,
 * while no login response is held, checks the device clock in ValidateTimeTask and fetches login
 * settings through UserInfoTask before running it. A SpeedTestThread may then time candidate
 * hosts, store the fastest in the host provider and set SdkConfig.activeHost, which init() reloads
 * later. Language changes call reset(), which drops cached responses and throttle times.
 */
package com.netease.mpay.oversea;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.AsyncTask;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.UserInfoTask;
import com.netease.mpay.oversea.task.handlers.ErrorDialogHandler;
import com.netease.mpay.oversea.task.handlers.StoragePermissionActivity;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.task.net.NetUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.web.InjectedBridgeApi;
import com.netease.mpay.oversea.widget.LoadingDialog;

import java.util.HashMap;

public class MpayLoginManager {

    /**
     * checkThrottle keys its timing map by the constant's name, so each action is throttled
     * separately from the others.
     */
    public enum LoginAction {
        LOGIN,
        OPEN_BIND_CENTER,
        OPEN_SWITCH_CENTER,
        OPEN_USER_CENTER,
        BIND_GOOGLE,
        UNBIND,
        AUTO_LOGIN,
        CHANNEL_LOGIN,
        GENERATE_MIGRATE_CODE;

        String getName() {
            return name();
        }
    }

    /**
     * Work to run once a login response is available. The action type is used only for logging and
     * throttling, and a null type skips throttling.
     */
    public static abstract class LoginRunnable implements Runnable {

        LoginAction loginType;

        LoginRunnable(LoginAction loginType){
            this.loginType = loginType;
        }

        String getLoginTypeName() {
            return loginType != null ? loginType.getName() : null;
        }
    }

    /**
     * Set by init() and returned by getGameCode(); login() takes its own gameCode argument instead
     * of reading this field.
     */
    private String gameCode;
    /**
     * Becomes true when the first clock check starts, and reset() does not clear it. Later calls
     * made while no login response is held therefore go straight to requestLogin without another
     * check.
     */
    private boolean validating = false;
    /**
     * When false, login() never launches the storage permission screen.
     */
    private boolean permissionCheck = true;
    private static MpayLoginManager instance;
    /**
     * Bound-account responses keyed by game code, read and written under this object's monitor by
     * getCachedResponse and cacheResponse.
     */
    private HashMap<String , BoundAccountsResponse> responseCache;
    /**
     * Null until the first successful UserInfoTask and again after reset(). While it is null,
     * doLogin fetches it before running any action.
     */
    private LoginButtonsResponse loginResponse;
    /**
     * Maps an action name to the SystemClock.elapsedRealtime() value of its last accepted entry.
     */
    private HashMap<String , Long> lastLoginTimes;


    /**
     * reset() creates both maps here, so later code uses them without null checks.
     */
    private MpayLoginManager() {
        reset();
    }

    /**
     * Creates the instance lazily under the class lock, so every caller gets the same object.
     */
    public static MpayLoginManager getInstance() {
        synchronized (MpayLoginManager.class) {
            if (instance == null) {
                instance = new MpayLoginManager();
            }
        }
        return instance;
    }

    public synchronized BoundAccountsResponse getCachedResponse(String gameCode) {
        return responseCache == null ? null : responseCache.get(gameCode);
    }

    /**
     * Must run before login so that SdkConfig holds the language, network settings and host. A
     * changed language clears cached state first. The host stored for this game code is used when
     * its id is non-empty, otherwise the default host. The bridge check throws only after the host
     * has been set.
     */
    public void init(Activity activity, String gameCode, MpayConfig.GameLanguage language) {
        synchronized (MpayLoginManager.class) {
            if (language != null && language != SdkConfig.gameLanguage) {
                reset();
            }
            configureNetwork();
            if (language != null) {
                SdkConfig.gameLanguage = language;
            }
            this.gameCode = gameCode;
            CachedItem hostItem = new ProviderRegistry(activity, gameCode).getHostProvider().load();
            if (hostItem != null && !TextUtils.isEmpty(hostItem.id)) {
                SdkConfig.activeHost = hostItem.id;
            } else {
                SdkConfig.activeHost = SdkConfig.defaultHost;
            }
            if (!InjectedBridgeApi.available(activity)) {
                throw new RuntimeException("Project Assests Error");
            }
        }
    }

    /**
     * Throws only when callback is null; every other early exit reports ERR_UNKNOWN through the
     * callback, and a throttled call fails with an empty message. The permission screen appears
     * only when checking is enabled, SdkConfig has no recorded grant and the
     * WRITE_EXTERNAL_STORAGE check fails. doLogin runs after it whatever the result.
     */
    public void login(final Activity activity, final String gameCode, final MpayLoginCallback callback, final LoginRunnable loginRunnable) throws Exception {
        Logging.log("Enter " + loginRunnable.getLoginTypeName());
        if (callback == null) {
            throw new Exception("LoginCallback is null");
        }
        if (activity == null || activity.isFinishing()) {
            callback.onFailure(MpayLoginCallback.ERR_UNKNOWN,"Activity is null or Activity is finishing");
            return;
        }
        if(!checkThrottle(loginRunnable.loginType)){
            callback.onFailure(MpayLoginCallback.ERR_UNKNOWN,"");
            return;
        }

        if (permissionCheck && !SdkConfig.isPermissionGranted && !Utils.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            StoragePermissionActivity.launchPermission(activity, gameCode, new StoragePermissionActivity.PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    doLogin(activity, gameCode, callback,loginRunnable);
                }
            });
        } else {
            doLogin(activity, gameCode, callback, loginRunnable);
        }
    }

    /**
     * Handles language like init() but without network or host setup: only a non-null language
     * that differs from the current one clears cached state.
     */
    public void setLanguage(MpayConfig.GameLanguage language) {
        if (language != null && language != SdkConfig.gameLanguage) {
            reset();
        }
        if (language != null) {
            SdkConfig.gameLanguage = language;
        }
    }

    /**
     * Keeps one response per game code; a later call for the same code replaces the earlier one.
     */
    public synchronized void cacheResponse(String gameCode, BoundAccountsResponse response) {
        if (responseCache == null) {
            responseCache = new HashMap<String, BoundAccountsResponse>();
        } else {
            responseCache.remove(gameCode);
        }
        responseCache.put(gameCode, response);
    }

    public void setPermissionCheck(boolean permissionCheck) {
        this.permissionCheck = permissionCheck;
    }

    public String getGameCode() {
        return gameCode;
    }

    /**
     * Never returns null. Before a response is fetched, or after reset(), callers get a new empty
     * LoginButtonsResponse instead of server data.
     */
    public LoginButtonsResponse getLoginResponse() {
        return loginResponse != null ? loginResponse : new LoginButtonsResponse();
    }

    /**
     * Clears the maps in place instead of replacing them, and drops the login response so the next
     * doLogin fetches it again. permissionCheck, validating and gameCode are left unchanged.
     */
    public void reset(){
        if(lastLoginTimes != null){
            lastLoginTimes.clear();
        }else {
            lastLoginTimes = new HashMap<String, Long>();
        }
        if(responseCache != null){
            responseCache.clear();
        }else{
            responseCache = new HashMap<String, BoundAccountsResponse>();
        }
        loginResponse = null;
    }

    // Rejects the same action when it is entered again within 2 seconds
    private boolean checkThrottle(LoginAction loginType) {
        // A null action, or one whose name is empty, is always allowed and is not recorded.
        String event = loginType == null ? null : loginType.getName();
        if (TextUtils.isEmpty(event)) {
            return true;
        }
        boolean ret = true;
        Long lastClick = lastLoginTimes.get(event);
        // elapsedRealtime does not move with wall-clock changes. A rejected call does not refresh
        // the stored time, so the window counts from the last accepted entry. For example, an
        // entry accepted at 10000 ms rejects a retry at 11500 (1500 < 2000) and accepts one at
        // 12000 (2000 is not < 2000).
        if (lastClick != null && SystemClock.elapsedRealtime() - lastClick < 2000) {
            Logging.log("Enter " + event + " too frequent");
            ret = false;
        } else {
            lastLoginTimes.put(event, SystemClock.elapsedRealtime());
        }
        return ret;
    }

    /**
     * Takes one of three paths. With a response held, the action runs immediately with no network
     * call. With none held and no check started, the clock check runs first. With none held but a
     * check already started, settings are requested directly, so a second call made before the
     * first response arrives also requests them.
     */
    private void doLogin(Activity activity, String gameCode, MpayLoginCallback callback, LoginRunnable loginRunnable) {
        if (loginResponse == null) {
            // 没有登陆  先验证时间
            if (!validating) {
                validating = true;
                new ValidateTimeTask(activity, gameCode, loginRunnable, callback).execute();
            } else {
                requestLogin(activity, gameCode, loginRunnable, callback);
            }
        } else {
            if (loginRunnable != null) {
                loginRunnable.run();
            } else {
                // With a response held but no action to run, the callback gets ERR_UNKNOWN.
                callback.onFailure(MpayLoginCallback.ERR_UNKNOWN, "do nothing");
            }
        }
    }

    /**
     * Shows a loading dialog while NetUtils checks the local date in the background. Login
     * continues either way: directly when the date is correct, and after the error dialog is
     * dismissed when it is not.
     */
    class ValidateTimeTask extends AsyncTask<Void, Void, Boolean> {

        private Activity activity;
        private String gameCode;
        private MpayLoginCallback callback;
        private LoginRunnable loginRunnable;
        /**
         * Created in onPreExecute and dismissed before either outcome is handled in onPostExecute.
         */
        LoadingDialog progressDialog;

        public ValidateTimeTask(@NonNull Activity activity, @NonNull String gameCode, LoginRunnable loginRunnable, @NonNull MpayLoginCallback callback) {
            this.activity = activity;
            this.gameCode = gameCode;
            this.loginRunnable = loginRunnable;
            this.callback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return NetUtils.isLocalDateCorrectAtRequest();
        }

        @Override
        protected void onPostExecute(Boolean isLocalDateCorrect) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (isLocalDateCorrect) {
                requestLogin(activity, gameCode, loginRunnable, callback);
            } else {
                // A wrong clock is reported but not fatal; login proceeds when the user dismisses
                // this dialog.
                ApiError error = new ApiError(11, R.string.netease_mpay_oversea__login_validate_time_error, activity.getString(R.string.netease_mpay_oversea__login_validate_time_error));
                TaskLauncher.showErrorDialogWithListener(activity,gameCode, 1001, error, new ErrorDialogHandler.DismissCallback() {
                    @Override
                    public void onDismissed() {
                        Log.d("onDialogDismiss", "onDialogDismiss");
                        requestLogin(activity,gameCode, loginRunnable, callback);
                    }
                });
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = LoadingDialog.createProgressDialog(activity, false);
            progressDialog.show();
        }
    }

    /**
     * Fetches the LoginButtonsResponse through UserInfoTask, passing the current response (null on
     * the first fetch). On success the result replaces loginResponse, the pending action runs and
     * a host speed test may start. On failure the callback receives the error through
     * TaskLauncher's error dialog.
     */
    private void requestLogin(@NonNull final Activity activity, @NonNull final String gameCode, final LoginRunnable loginRunnable, @NonNull final MpayLoginCallback callback) {
        new UserInfoTask(activity, gameCode, false, loginResponse, new ServerApiCallback<LoginButtonsResponse>() {
            @Override
            public void onSuccess(LoginButtonsResponse response) {
                onLoginResponse(response);

            }

            @Override
            public void onFailure(int requestCode, ApiError error) {
                // The stored host is cleared and the default restored only when the device is
                // online, so a failure while offline keeps the chosen host for the next attempt.
                if (Utils.Network.isNetworkConnected(activity)) {
                    new ProviderRegistry(activity, gameCode).getHostProvider().clear();
                    SdkConfig.activeHost = SdkConfig.defaultHost;
                }
                TaskLauncher.showErrorDialog(activity, gameCode, 1001, error, callback);
            }

            public void onLoginResponse(LoginButtonsResponse response) {
                loginResponse = response;
                // Copies the response's isSwitchable value into the shared SdkConfig flag.
                SdkConfig.isRefreshing = loginResponse.isSwitchable;
                if (loginRunnable != null) {
                    // The action runs before any speed test starts, so it uses whatever
                    // SdkConfig.activeHost holds at this moment.
                    loginRunnable.run();
                }
                // No new test starts while SdkConfig.isTestingSpeed is set.
                if (!SdkConfig.isTestingSpeed) {
                    CachedItem hostItem = new ProviderRegistry(activity, gameCode).getHostProvider().load();
                    // Re-tests hosts when none is stored, the last login method has changed, or
                    // the stored expiry time has passed.
                    if (hostItem == null || !TextUtils.equals(hostItem.payload, loginResponse.sessionInfo.lastLoginMethod) || System.currentTimeMillis() > hostItem.timestamp) {
                        // The test runs on its own thread and sets SdkConfig.activeHost when it
                        // finishes, so only requests made after that use the new host.
                        new SpeedTestThread(activity, gameCode).start();
                    }
                }
            }
        }).execute();
    }

    /**
     * Overwrites shared NetConsts values each time init() runs: the network time URL and 15000 ms
     * socket and connection timeouts.
     */
    private void configureNetwork() {
        NetConsts.GET_NETWORK_TIME_URL = "http://api.example/version";
        NetConsts.NETWORK_SOCKET_TIMEOUT = 15000;
        NetConsts.NETWORK_CONNECTION_TIMEOUT = 15000;
    }


    /**
     * Times each candidate host and stores the winner with an expiry. Later inits and logins reuse
     * it until the expiry passes or the login method changes.
     */
    public class SpeedTestThread extends Thread {
        /**
         * Serves as the per-probe timeout, as the latency charged for a failed probe, and as the
         * ceiling a host's average must meet to be chosen.
         */
        private final long DEFAULT_TEST_TIMEOUT_MILLIS = 5000;
        private Activity activity;
        private String gameCode;
        private LoginButtonsResponse.SessionInfo hostConfig;

        public SpeedTestThread(@NonNull Activity activity, String gameCode) {
            this.activity = activity;
            this.gameCode = gameCode;

            // Takes the session info from the response held at construction, so later changes to
            // loginResponse do not affect this test.
            hostConfig = getLoginResponse().sessionInfo;
        }

        // Average response time over the given number of tries (at least 2); a failed try counts as the timeout
        private long testHostSpeed(String host, int times) {
            if (times < 2) {
                times = 2;
            }
            // Each probe appends the current milliseconds to this path, so successive probe URLs
            // differ.
            String urlTemplate = host + "/test/echo/" + gameCode + "/speed";
            long total = 0;

            for (int i = 0; i < times; i++) {
                String directUrl = urlTemplate + System.currentTimeMillis();
                long startTime = System.currentTimeMillis();
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                try {
                    FetchUrl.fetchUrl(FetchUrl.METHOD_GET, directUrl, headers, null, null, (int)DEFAULT_TEST_TIMEOUT_MILLIS, (int)DEFAULT_TEST_TIMEOUT_MILLIS);
                } catch (FetchUrl.FetchUrlException e) {
                    total += DEFAULT_TEST_TIMEOUT_MILLIS;
                    continue;
                }
                // Only successful probes add measured time; a failed probe has already added the
                // full timeout above.
                total += System.currentTimeMillis() - startTime;

            }

            // Integer division truncates. For example, probes of 120 ms, one failure and 180 ms
            // give (120 + 5000 + 180) / 3 = 1766.
            return total / times;

        }

        @Override
        public void run() {
            selectBestHost();
        }

        /**
         * Picks a host from hostConfig.recentAccounts. An empty list gives the default host. A
         * single entry is used without timing if it contains an http or https scheme, otherwise
         * the default. With two or more entries, each one that has a scheme is timed over three
         * probes. The result is saved in the host provider and set as SdkConfig.activeHost.
         */
        protected Void selectBestHost() {
            Logging.log("========TestSpeed=========");
            String bestHost = null;

            if (hostConfig.recentAccounts.isEmpty()) {
                bestHost = SdkConfig.defaultHost;
            } else if (hostConfig.recentAccounts.size() == 1) {
                bestHost = hostConfig.recentAccounts.get(0);
                if (!bestHost.contains("https://") && !bestHost.contains("http://")) {
                    bestHost = SdkConfig.defaultHost;
                }
            } else {
                // Starting at the timeout means a host must average no more than 5000 ms to be
                // picked. If every entry lacks a scheme, bestHost stays null and the fallback
                // below uses the default host.
                long bestLatency = DEFAULT_TEST_TIMEOUT_MILLIS;
                for (String host : hostConfig.recentAccounts) {

                    if (!host.contains("https://") && !host.contains("http://")) {
                        continue;
                    }
                    long latency = testHostSpeed(host, 3);
                    // With <=, a later host of equal latency replaces an earlier one. A host whose
                    // probes all failed averages exactly 5000 and is swapped for the default host.
                    // For example, if A averages 300 and B 5000, A wins; if both average 5000, the
                    // default host is chosen.
                    if (latency <= bestLatency) {
                        bestLatency = latency;
                        if (latency == DEFAULT_TEST_TIMEOUT_MILLIS) {
                            host = SdkConfig.defaultHost;
                        }
                        bestHost = host;
                    }

                }
            }

            if (!TextUtils.isEmpty(bestHost)) {
                CachedItem hostItem = new CachedItem();
                // The expiry is now plus hostConfig.lastLoginTime seconds, and requestLogin
                // re-tests once the current time passes it. For example, a value of 600 puts the
                // expiry ten minutes ahead.
                hostItem.timestamp = System.currentTimeMillis() + hostConfig.lastLoginTime * 1000L;
                // Stored so that requestLogin can re-test when a response's lastLoginMethod
                // differs from this value.
                hostItem.payload = hostConfig.lastLoginMethod;
                hostItem.id = bestHost;
                hostItem.signature = SdkConfig.environmentName;
                new ProviderRegistry(activity, gameCode).getHostProvider().save(hostItem);
            } else {
                // With no host chosen, the stored entry is cleared and the default host is used.
                new ProviderRegistry(activity, gameCode).getHostProvider().clear();
                bestHost = SdkConfig.defaultHost;
            }

            SdkConfig.activeHost = bestHost;
            Logging.log("QA", "TestSpeed:\n" + "best Host:" + bestHost);
            return null;
        }
    }

}
