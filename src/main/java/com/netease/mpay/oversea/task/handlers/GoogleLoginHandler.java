/*
 * Runs a Google sign-in for a host activity and reports the outcome back to the caller. onCreate
 * reads the serialized request from the intent, loads the stored local account, picks a flow
 * listener (bind, guest-retry or login) and starts it. The listener checks Google Play services,
 * then connect() builds or reuses a GoogleApiClient whose onConnected leads to tryLogin. tryLogin
 * either signs out and restarts the flow, or runs AuthCodeTask: silent sign-in on a background
 * thread, then an interactive sign-in whose result onActivityResult hands back through the
 * client's monitor. The server auth code is exchanged by GoogleAuthTask or GuestTokenTask, and
 * failures reach the listener's onError as 10001, 10002, 10003 or 10005, where it decides on a
 * dialog, a silent relogin, or a dispatched result.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.DeviceProvider;
import com.netease.mpay.oversea.task.AccountSyncTask;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.AsyncTask;
import com.netease.mpay.oversea.task.GoogleAuthTask;
import com.netease.mpay.oversea.task.GuestTokenTask;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.flow.FlowListener;
import com.netease.mpay.oversea.task.handlers.flow.RetryHandler;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.request.UrlRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertPresenter;

import java.util.concurrent.TimeUnit;

public class GoogleLoginHandler extends ActivityHandler implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; a RESULT_OK
     * for REQUEST_RESOLUTION reconnects the client.
     */
    private static final int REQUEST_RESOLUTION = 31;
    /**
     * Result of the interactive sign-in intent; its handler wakes the AuthCodeTask thread that
     * waits on googleApiClient.
     */
    private static final int REQUEST_AUTH = 32;
    /**
     * REQUEST_MARKET and REQUEST_DETAILS_SETTING are handled alike: on return the flow ends with a
     * 10003 error whatever the resultCode.
     */
    private static final int REQUEST_MARKET = 34;
    private static final int REQUEST_DETAILS_SETTING = 33;
    /**
     * Request read from the "data" extra in onCreate; its sessionId keys storage and error
     * messages, and its callback receives the dispatched results.
     */
    private HandlerArgs.CallbackRequest loginParams;
    /**
     * Callback handed to GoogleAuthTask; it hides the loading dialog and forwards to
     * mLoginHandler.
     */
    private AccountTask.TaskCallback mTaskCallback;
    /**
     * Flow listener chosen in onCreate; connection and task failures go through its onError, and
     * instanceof checks on it switch messages to the retry text and code 10002.
     */
    private FlowListener mLoginHandler;
    /**
     * Stored login info loaded in onCreate; may be null, in which case a null uid is passed on to
     * tasks and FAQ URLs.
     */
    private LoginInfo mLocalAccount;

    /**
     * Set when a resolution is launched, so a further failure while resolving takes the error
     * branch instead of launching another, and tryLogin's restart path is skipped; only signOut
     * clears it.
     */
    private boolean mResolving = false;
    /**
     * Lets tryLogin run once per connection; DefaultCallback.start clears it before connecting,
     * and a failed resolution launch clears it too.
     */
    private boolean mSignInStarted = false;
    /**
     * Set when a failure hits a LOGIN scene while the local account is logged in;
     * LoginCallback.onError consumes it by running AccountSyncTask instead of cancelling.
     */
    private boolean needRelogin = false;
    /**
     * Allows tryLogin's sign-out-and-restart path only once; cleared after that restart and by
     * GuestLoginHandler's retry and cancel.
     */
    private boolean mNeedsSignIn = true;
    /**
     * Written under the client's monitor by either the background task or onActivityResult; set to
     * null when the interactive sign-in is not OK, and returned by doInBackground.
     */
    private String serverAuthCode = "";

    /**
     * Marks that the interactive sign-in came back without RESULT_OK, so onPostExecute reports a
     * cancel message instead of a connection error.
     */
    private boolean userCancelled = false;

    /**
     * Last non-empty auth code; LoginCallback's retry dialog resends it through GoogleAuthTask
     * without signing in again.
     */
    private String loginAuthCode;

    /**
     * Created lazily by connect and dropped by signOut; also serves as the lock and monitor shared
     * by AuthCodeTask and onActivityResult.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Non-null only between showLoading and hideLoading, which keeps at most one dialog alive.
     */
    com.netease.mpay.oversea.widget.LoadingDialog progressDialog;

    public GoogleLoginHandler(Activity activity) {
        super(activity);
    }

    /**
     * The handler itself receives both the connection callbacks and the failure callback of the
     * new client.
     */
    private GoogleApiClient buildClient(Activity activity) {
        return GoogleApiHelper.createGoogleClient(activity, this, this);
    }

    /**
     * Uses key when it is non-empty; otherwise falls back to the key of the session's device
     * record, or null if there is none. Callers in this class always pass null, so the device
     * record is always read; errorCode is passed through unchanged to the URL builder.
     */
    private String buildFaqUrl(String key, int errorCode) {
        String deviceId = key;
        if (TextUtils.isEmpty(deviceId)) {
            DeviceProvider identityProvider = new DeviceProvider(activity, loginParams.sessionId);
            ExtendedRecord guestInfo = identityProvider.getRecord();
            deviceId = guestInfo == null ? null : guestInfo.key;
        }
        return UrlRequest.HelpClientRequest.buildUrl(activity,
                loginParams.sessionId, deviceId, mLocalAccount == null ? null : mLocalAccount.uid, errorCode);
    }

    /**
     * Called from the background thread of AuthCodeTask while it holds the client's monitor; the
     * result comes back through onActivityResult under requestCode.
     */
    private void startSignIn(int requestCode) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        activity.startActivityForResult(signInIntent, requestCode);
    }

    /**
     * The params travel under "data", the same key onCreate reads back.
     */
    public static void launch(Activity activity, HandlerArgs.CallbackRequest params) {
        Intent intent = new Intent();
        intent.putExtra("data", params);
        MpayActivity.launchGoogleLogin(activity, intent);
    }

    /**
     * An already connected client goes straight to onConnected with a null bundle, since no new
     * callback would arrive; otherwise the connect result later arrives at onConnected or
     * onConnectionFailed.
     */
    private void connect() {
        if (googleApiClient == null) {
            googleApiClient = buildClient(activity);
        }
        if (googleApiClient.isConnected()) {
            onConnected(null);
        } else {
            googleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
        }
    }

    /**
     * Does nothing while the activity is finishing, and builds a dialog only when none is held, so
     * repeated calls show one dialog.
     */
    private void showLoading() {
        if (activity == null || activity.isFinishing()) return;
        if (progressDialog == null) {
            progressDialog = com.netease.mpay.oversea.widget.LoadingDialog.createProgressDialog(activity, false);
            progressDialog.show();
        }
    }

    /**
     * Only a showing dialog is dismissed and dropped, which lets the next showLoading create a
     * fresh one.
     */
    private void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Acts only on a connected client: leaves Games when Games login is on and that API is
     * connected, then the Sign-In API, then disconnects and drops the client so the next connect
     * builds a new one. With no connected client, even mResolving stays as it was.
     */
    protected void signOut() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            if (MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin() && googleApiClient.hasConnectedApi(Games.API)) {
                Games.signOut(googleApiClient);
            }
            if (googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API)) {
                Auth.GoogleSignInApi.signOut(googleApiClient);
            }
            googleApiClient.disconnect();
            googleApiClient = null;
            mResolving = false;
        }
    }


    /**
     * Example of the restart path: in a BIND_USER scene the first call signs out, and start()
     * reaches DefaultCallback.start, which clears mSignInStarted and connects a new client; its
     * onConnected calls tryLogin again, and with mNeedsSignIn now false AuthCodeTask runs. The
     * restart is also taken for SWITCH_ACCOUNT or LOGIN_BIND when the stored account came from
     * Google.
     */
    public void tryLogin() {
        if (!mSignInStarted) {
            mSignInStarted = true;
            boolean isBindingFlow = (BaseApiRequest.Scene.BIND_USER == mLoginHandler.getScene()
                    || BaseApiRequest.Scene.API_BIND == mLoginHandler.getScene());
            boolean maybeSwitchHere = (mLocalAccount != null && mLocalAccount.channel == LoginType.GOOGLE
                    && (mLoginHandler.getScene() == BaseApiRequest.Scene.SWITCH_ACCOUNT
                    || mLoginHandler.getScene() == BaseApiRequest.Scene.LOGIN_BIND));
            if ((isBindingFlow || maybeSwitchHere) && (!mResolving && mNeedsSignIn)) {
                signOut();
                mLoginHandler.start();
                // Cleared after start() returns; the new client connects asynchronously, so
                // onConnected runs later and sees the flag already false.
                mNeedsSignIn = false;
            } else {
                new AuthCodeTask().execute();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logging.log("QA : request code"+requestCode);
        if (requestCode == REQUEST_RESOLUTION) {
            if (resultCode == Activity.RESULT_OK) {
                // mResolving stays true, so a failure after this reconnect reports an error
                // instead of starting another resolution.
                connect();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A declined resolution becomes a retry message with 10002 for a RetryHandler, and
                // a plain cancel with 10003 otherwise.
                String reason = activity.getResources().getString(R.string.netease_mpay_oversea__login_google_cancel);
                ApiError apiError = new ApiError(reason);
                apiError.faqUrl = buildFaqUrl(null, 3);
                if (mLoginHandler instanceof RetryHandler) {
                    reason = activity.getString(R.string.netease_mpay_oversea__login_google_connect_retry);
                    apiError.reason = reason;
                    mLoginHandler.onError(10002, apiError);
                } else {
                    mLoginHandler.onError(10003, apiError);
                }
            } else {
                // Any other result code is shown inside the message, with 10002 and retry text for
                // a RetryHandler, else 10001.
                ErrorMessage reasonMsg;
                ApiError apiError;
                apiError = new ApiError(new ErrorMessage.MessageBuilder(loginParams.sessionId)
                        .setTextResource(activity, R.string.netease_mpay_oversea__login_google_connect_err)
                        .setCode(activity, resultCode)
                        .build()
                        .getValue());
                apiError.faqUrl = buildFaqUrl(null, 3);
                if (mLoginHandler instanceof RetryHandler) {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_google_connect_retry)
                            .setCode(activity, resultCode)
                            .build();
                    apiError.reason = reasonMsg.getValue();
                    mLoginHandler.onError(10002, apiError);
                } else {
                    mLoginHandler.onError(10001, apiError);
                }
            }
        } else if (requestCode == REQUEST_AUTH) {
            // The background thread released this monitor by waiting on it, so this block can
            // enter, store the result and notify to wake it.
            synchronized (googleApiClient) {
                if (resultCode == Activity.RESULT_OK) {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result != null && result.getSignInAccount() != null) {
                        // With no result or no account, serverAuthCode keeps whatever it held
                        // before.
                        serverAuthCode = result.getSignInAccount().getServerAuthCode();
                    }
                } else {
                    serverAuthCode = null;
                    userCancelled = true;
                }
                googleApiClient.notify();
            }
        } else if (requestCode == REQUEST_MARKET || requestCode == REQUEST_DETAILS_SETTING) {
            // needRelogin is cleared so LoginCallback cancels on this 10003 instead of starting an
            // account sync.
            needRelogin = false;
            mLoginHandler.onError(10003, new ApiError(null));
        }
    }

    @Override
    public boolean onBackPressed() {
        // The caller gets a cancel for the requested scene, and returning true marks the back
        // press as handled.
        resultDispatcher.dispatchResult(
                new LoginResultHandler.CancelResult(loginParams.loginType), loginParams.getCallback());
        return true;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        ConnectionResult result = null;
        // When the login response turns on Games login, Games.API is the API whose connection decides
        // success. Otherwise the Google Sign-In API decides. signOut uses the same check
        // before calling Games.signOut.
        if (MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin()) {
            result = googleApiClient.getConnectionResult(Games.API);
        } else {
            result = googleApiClient.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
            Logging.log("QA","auth:"+googleApiClient.hasConnectedApi(Auth.GOOGLE_SIGN_IN_API));
        }
        Logging.log("QA","result:"+result);
        // Success enters tryLogin; a failure is routed through onConnectionFailed so a resolvable
        // failure can still be resolved.
        if (result.isSuccess()) {
            tryLogin();
        } else {
            onConnectionFailed(result);
        }
    }

    /**
     * A resolvable failure with no resolution under way launches the resolution and hides the
     * loading dialog; its outcome returns as REQUEST_RESOLUTION. If launching throws, the error is
     * reported with the fixed code 22 and mSignInStarted is cleared. Every other failure becomes
     * an error for mLoginHandler.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ErrorMessage reasonMsg;
        int code = connectionResult.getErrorCode();
        Logging.log("QA:" + "error code:" + code);
        if (connectionResult.hasResolution() && !mResolving) {
            mResolving = true;
            try {
                connectionResult.startResolutionForResult(activity, REQUEST_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                mSignInStarted = false;
                int stringId = R.string.netease_mpay_oversea__login_google_connect_err;
                int errorCode = 10001;
                if (mLoginHandler instanceof RetryHandler) {
                    stringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                    errorCode = 10002;
                }
                reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                        .setTextResource(activity, stringId)
                        .setCode(activity, 22)
                        .build();
                ApiError apiError = new ApiError(reasonMsg.getValue());
                apiError.faqUrl = buildFaqUrl(null, 3);
                mLoginHandler.onError(errorCode, apiError);
                return;
            }
            hideLoading();
        } else {
            int stringId = R.string.netease_mpay_oversea__login_google_connect_err;
            int errorCode = 10001;
            // SIGN_IN_REQUIRED, NETWORK_ERROR and TIMEOUT are handled as transient. Example:
            // NETWORK_ERROR in a LOGIN scene with a logged-in local account sets needRelogin, so
            // LoginCallback receives 10001, signs out and runs AccountSyncTask instead of
            // cancelling.
            if (code != ConnectionResult.SIGN_IN_REQUIRED && code != ConnectionResult.NETWORK_ERROR
                    && code != ConnectionResult.TIMEOUT) {
                // CANCELED ends the flow as a user cancel (10003) unless the guest flow is active,
                // which falls through to the retry message.
                if (code == ConnectionResult.CANCELED && !(mLoginHandler instanceof GuestLoginHandler)) {
                    String reason = activity.getResources().getString(R.string.netease_mpay_oversea__login_google_cancel);
                    ApiError apiError = new ApiError(reason);
                    apiError.faqUrl = buildFaqUrl(null, 3);
                    mLoginHandler.onError(10003, apiError);
                    return;
                }
            } else if (mLoginHandler.getScene() == BaseApiRequest.Scene.LOGIN
                    && (mLocalAccount != null && mLocalAccount.isLoggedIn())) {
                needRelogin = true;
            }
            // This branch tests GuestLoginHandler, not RetryHandler, when choosing the retry text
            // and 10002.
            if (mLoginHandler instanceof GuestLoginHandler) {
                stringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                errorCode = 10002;
            }
            reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                    .setTextResource(activity, stringId)
                    .setCode(activity, code)
                    .build();
            ApiError apiError = new ApiError(reasonMsg.getValue());
            apiError.faqUrl = buildFaqUrl(null, 3);
            mLoginHandler.onError(errorCode, apiError);
        }

    }

    /**
     * Every suspension is reported as an error with the fixed code 21; a RetryHandler gets the
     * retry text and 10002, otherwise a logged-in LOGIN scene sets needRelogin as in
     * onConnectionFailed.
     */
    @Override
    public void onConnectionSuspended(int i) {
        ErrorMessage reasonMsg;
        int stringId = R.string.netease_mpay_oversea__login_google_connect_err;
        int errorCode = 10001;
        if (mLoginHandler instanceof RetryHandler) {
            stringId = R.string.netease_mpay_oversea__login_google_connect_retry;
            errorCode = 10002;
        } else if (mLoginHandler.getScene() == BaseApiRequest.Scene.LOGIN
                && (mLocalAccount != null && mLocalAccount.isLoggedIn())) {
            needRelogin = true;
        }
        reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                .setTextResource(activity, stringId)
                .setCode(activity, 21)
                .build();
        ApiError apiError = new ApiError(reasonMsg.getValue());
        apiError.faqUrl = buildFaqUrl(null, 3);
        mLoginHandler.onError(errorCode, apiError);
    }

    /**
     * Builds the flow from the intent request. Bind scenes get BindCallback; a LOGIN whose stored
     * account has no access token, with speed test enabled, gets GuestLoginHandler; anything else
     * gets LoginCallback. Without a usable request it dispatches a LOGIN cancel with no callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        try {
            loginParams = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if (loginParams != null && loginParams instanceof HandlerArgs.CallbackRequest) {
            ProviderRegistry p = new ProviderRegistry(activity, loginParams.sessionId);
            // Must come before the handler is chosen, because both the guest check and the
            // GuestLoginHandler constructor read mLocalAccount and loginParams.
            mLocalAccount = p.getLoginProvider().getLoginInfo();
            if (BaseApiRequest.Scene.BIND_USER == loginParams.loginType
                    || BaseApiRequest.Scene.API_BIND == loginParams.loginType) {
                mLoginHandler = new BindCallback(loginParams.loginType);
            } else if (mLocalAccount != null && TextUtils.isEmpty(mLocalAccount.accessToken)
                    && loginParams.loginType == BaseApiRequest.Scene.LOGIN
                    && SdkConfig.isSpeedTestEnabled) {
                mLoginHandler = new GuestLoginHandler(loginParams.loginType);
            } else {
                mLoginHandler = new LoginCallback(loginParams.loginType);
            }
            // Created after mLoginHandler because it forwards to it; the display name depends on
            // whether the login response turns on Games login.
            mTaskCallback = new LoginResultCallback(activity, loginParams.loginType,
                    activity.getString(MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin() ?
                            R.string.netease_mpay_oversea__google_play : R.string.netease_mpay_oversea__google_auth), mLocalAccount == null ? null : mLocalAccount.uid) {
                @Override
                public void onError(int errorCode, ApiError rawError) {
                    hideLoading();
                    mLoginHandler.onError(errorCode, rawError);
                }

                @Override
                public void handleResult(String uid, LoginResponse response, boolean isGuest) {
                    hideLoading();
                    mLoginHandler.onLoginSuccess(uid, response, isGuest);
                }
            };
            // Started last, once mTaskCallback exists, since the chain start, connect, tryLogin,
            // AuthCodeTask can lead to GoogleAuthTask using it.
            mLoginHandler.start();
        } else {
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(BaseApiRequest.Scene.LOGIN), null);
        }
    }

    /**
     * Disconnects without signing out, so the Google account choice is kept; the loading dialog is
     * dismissed so it does not outlive the activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        hideLoading();
    }

    /**
     * Guest-retry flow used when speed test is on: start, getScene and the base error step are
     * delegated to an inner DefaultCallback. As a RetryHandler it makes AuthCodeTask exchange the
     * code through GuestTokenTask and turns connection failures into 10002 retry dialogs.
     */
    public class GuestLoginHandler extends RetryHandler {
        private DefaultCallback defaultCallback;

        public GuestLoginHandler(BaseApiRequest.Scene requestType) {
            super(GoogleLoginHandler.this.activity, loginParams, GoogleLoginHandler.this.activity.getString(R.string.netease_mpay_oversea__google_auth), mLocalAccount);
            defaultCallback = new DefaultCallback(requestType);
        }

        @Override
        public void start() {
            defaultCallback.start();
        }

        @Override
        public void onError(int errorCode, final ApiError apiError) {
            // Hides the loading dialog first; the code then picks the dialog: 2003 asks with the
            // new-guest tips, 10002 offers a retry, 10005 offers a new guest, anything else ends
            // the flow.
            defaultCallback.onError(errorCode, apiError);
            if (errorCode == 2003) {
                StringBuilder builder = new StringBuilder(
                        activity.getString(R.string.netease_mpay_oversea__login_new_guest_tips));
                ApiError ae = new ApiError(builder.toString());
                showConfirmDialog(ae);
            } else if (errorCode == 10002) {
                showRetryDialog(apiError);
            } else if (errorCode == 10005) {
                showNewGuestDialog(apiError);
            } else {
                showError(apiError);
            }
        }

        /**
         * Shows the reason, or the unsupported text when the reason is empty, followed by the
         * new-guest prompt. Confirm starts a silent LOGIN and closes the activity; cancel clears
         * the reason and re-enters onError with 10001, which reaches showError and dispatches a
         * cancel.
         */
        private void showNewGuestDialog(final ApiError apiError) {
            final ApiError ae;
            String guestMessage = apiError.reason;
            if (TextUtils.isEmpty(guestMessage)) {
                guestMessage = activity.getString(R.string.netease_mpay_oversea__login_google_unsupported);
            }
            StringBuilder builder = new StringBuilder(guestMessage)
                    .append("\n").append(activity.getString(R.string.netease_mpay_oversea__login_new_guest));
            ae = new ApiError(builder.toString());
            defaultCallback.showConfirmDialog(ae, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TaskLauncher.runSilentTask(activity, new HandlerArgs.CallbackRequest(request.sessionId, BaseApiRequest.Scene.LOGIN, request.getCallback()));
                            finishActivity();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ae.reason = null;
                            onError(10001, ae);
                        }
                    });
        }

        /**
         * Signs out before dispatching, so the next attempt starts from a new client.
         */
        @Override
        protected void showError(ApiError error) {
            signOut();
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(getScene(), error), request.getCallback());
        }


        /**
         * Saves the new Google login, chained to the previously stored info, before the success
         * result is dispatched.
         */
        @Override
        protected void onLoginResult(String uid, LoginResponse response) {
            ProviderRegistry p = new ProviderRegistry(activity, request.sessionId);
            LoginInfo loginInfo = new LoginInfo.Builder(response.userId, response.avatarUrl, response.accountName,
                    response.token, LoginType.GOOGLE, response.gameId, response.accountTypes)
                    .setPrevious(p.getLoginProvider().getLoginInfo())
                    .setRequestType(request.loginType)
                    .build();
            new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(loginInfo);
            resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(
                    request.loginType, uid, response.userId, loginInfo.channel, response.accountName, response.accountTypes), request.getCallback());
        }

        /**
         * A guest result is dispatched as GUEST without saving. A Google result for the same uid
         * as userInfo is saved and dispatched as GOOGLE. A different user goes to
         * showAccountChanged instead.
         */
        @Override
        public void onLoginSuccess(String uid, LoginResponse response, boolean isGuest) {
            if (isGuest) {
                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(
                        request.loginType, uid, response.userId, LoginType.GUEST, response.accountName, response.accountTypes), request.getCallback());
            } else if (response.userId.equals(userInfo.uid)) {
                ProviderRegistry p = new ProviderRegistry(activity, request.sessionId);
                LoginInfo loginInfo = new LoginInfo.Builder(response.userId, response.avatarUrl, response.accountName,
                        response.token, LoginType.GOOGLE, response.gameId, response.accountTypes)
                        .setPrevious(p.getLoginProvider().getLoginInfo())
                        .setRequestType(request.loginType)
                        .build();
                new ProviderRegistry(activity, request.sessionId).getLoginProvider().saveLoginInfo(loginInfo);
                resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(
                        request.loginType, uid, response.userId, loginInfo.channel, response.accountName, response.accountTypes), request.getCallback());
            } else {
                showAccountChanged(uid, response);
            }
        }


        /**
         * Clearing mNeedsSignIn keeps tryLogin from signing out and restarting again on the
         * retried connection.
         */
        @Override
        protected void retry() {
            signOut();
            mLoginHandler.start();
            mNeedsSignIn = false;
        }

        /**
         * Signs out and reports a plain cancel for the current scene.
         */
        @Override
        protected void cancel() {
            signOut();
            mNeedsSignIn = false;
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CancelResult(getScene()), request.getCallback());
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return defaultCallback.getScene();
        }

        /**
         * Signs out before the base class finishes the login.
         */
        @Override
        protected void finishWithLogin() {
            signOut();
            super.finishWithLogin();
        }
    }


    /**
     * Listener for ordinary login scenes; besides showing errors it can restart as a silent LOGIN
     * or recover through an account sync.
     */
    public class LoginCallback extends DefaultCallback {

        public LoginCallback(BaseApiRequest.Scene requestType) {
            super(requestType);
        }

        @Override
        public void onError(int errorCode, final ApiError apiError) {
            super.onError(errorCode, apiError);
            // 2003 and 2006 lead to a retry dialog in a QUERY scene and to sign-out plus cancel
            // otherwise. 10005 is a Play services problem: a QUERY restarts as a silent LOGIN,
            // other scenes map the availability code held in apiError to the market or settings
            // dialog.
            if (errorCode != 2003 && errorCode != 2006) {
                if (errorCode == 10005) {
                    signOut();
                    if (mLoginHandler.getScene() == BaseApiRequest.Scene.QUERY) {
                        TaskLauncher.runSilentTask(activity, new HandlerArgs.CallbackRequest(loginParams.sessionId,BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                    } else {
                        switch (apiError.getCode()) {
                            case ConnectionResult.SERVICE_UPDATING:
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                showMarketDialog(apiError);
                                break;
                            case ConnectionResult.SERVICE_DISABLED:
                            case ConnectionResult.SERVICE_MISSING_PERMISSION:
                                showSettingsDialog(apiError);
                                break;
                            default:
                                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, apiError), loginParams.getCallback());
                                break;
                        }
                    }
                } else {
                    signOut();
                    // Any other failure in a QUERY scene restarts as a silent LOGIN and closes
                    // this activity.
                    if (requestType == BaseApiRequest.Scene.QUERY) {
                        signOut();
                        TaskLauncher.runSilentTask(activity, new HandlerArgs.CallbackRequest(loginParams.sessionId,BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                    } else if (needRelogin) {
                        needRelogin = false;
                        new AccountSyncTask(activity, loginParams.sessionId, mLocalAccount, new AccountTask.TaskCallback() {
                            @Override
                            public void onError(int errorCode, ApiError rawError) {
                                LoginCallback.this.onError(errorCode, apiError);
                            }

                            @Override
                            public void onResult(String uid, LoginResponse response, boolean isGuest) {
                                LoginCallback.this.onLoginSuccess(uid, response, isGuest);
                            }

                        }).execute();
                    } else {
                        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, apiError), loginParams.getCallback());
                    }
                }
            } else if (requestType == BaseApiRequest.Scene.QUERY) {
                showRetryDialog(apiError);
            } else {
                signOut();
                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, apiError), loginParams.getCallback());
            }
        }

        /**
         * Confirm switches this callback to LOGIN for good and resends the stored loginAuthCode,
         * with results coming through mTaskCallback; cancel signs out, starts a silent LOGIN and
         * closes the activity.
         */
        private void showRetryDialog(final ApiError apiError) {
            String confirm = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestType = BaseApiRequest.Scene.LOGIN;
                    new GoogleAuthTask(activity, loginParams.sessionId, loginAuthCode, null,null,null, requestType, mTaskCallback).execute();
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    signOut();
                    TaskLauncher.runSilentTask(activity,new HandlerArgs.CallbackRequest(loginParams.sessionId, BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                    finishActivity();
                }
            };
            AlertPresenter.AlertBuilder.dialog(activity, apiError.reason, confirm, confirmListener, cancel, cancelListener, apiError.faqUrl).show();
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return requestType;
        }
    }

    /**
     * Listener for bind scenes; every error signs out first, then logout codes produce a
     * LogoutResult, 10005 maps the availability code to the market or settings dialog, and the
     * rest cancel.
     */
    public class BindCallback extends DefaultCallback {
        public BindCallback(BaseApiRequest.Scene requestType) {
            super(requestType);
        }

        @Override
        public void onError(int errorCode, ApiError apiError) {
            super.onError(errorCode, apiError);
            signOut();
            if (ErrorUtils.isLogoutCode(errorCode)) {
                resultDispatcher.dispatchResult(new LoginResultHandler.LogoutResult(requestType, apiError), loginParams.getCallback());
            } else if (errorCode == 10005) {
                switch (apiError.getCode()) {
                    case ConnectionResult.SERVICE_UPDATING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        showMarketDialog(apiError);
                        break;
                    case ConnectionResult.SERVICE_DISABLED:
                    case ConnectionResult.SERVICE_MISSING_PERMISSION:
                        showSettingsDialog(apiError);
                        break;
                    default:
                        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, apiError), loginParams.getCallback());
                        break;
                }
            } else {
                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, apiError), loginParams.getCallback());
            }
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return requestType;
        }
    }

    /**
     * Base listener: start checks Play services and connects, onError only hides the loading
     * dialog, and the two dialogs send the user to the store or to the Play services settings.
     */
    public class DefaultCallback implements FlowListener {
        BaseApiRequest.Scene requestType;

        public DefaultCallback(BaseApiRequest.Scene requestType) {
            this.requestType = requestType;
        }

        /**
         * Play services must be available; in a QUERY scene the Play Games app must also be
         * installed. It reads the scene from mLoginHandler, not from its own requestType.
         */
        private boolean canUseGoogle() {
            return PlatformChecker.isGoogleServicesAvailable(activity) &&
                    (PlatformChecker.isGooglePlayGamesInstalled(activity) ||
                            mLoginHandler.getScene() != BaseApiRequest.Scene.QUERY);
        }

        /**
         * When Google cannot be used, the availability code picks the message and is stored in the
         * ApiError, so listeners can switch on getCode. Example: SERVICE_VERSION_UPDATE_REQUIRED
         * gets the need-update text, and LoginCallback then shows the market dialog outside QUERY.
         * A code matching none of the listed constants gets the generic text.
         */
        @Override
        public void start() {
            if (!canUseGoogle()) {
                GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
                int code = gaa.isGooglePlayServicesAvailable(activity);
                ApiError error = new ApiError(code, activity.getString(R.string.netease_mpay_oversea__login_google_service_other_error));

                ErrorMessage reasonMsg;
                if (code == ConnectionResult.SERVICE_MISSING) {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_google_unsupported)
                            .setCode(activity, code)
                            .build();
                    error.reason = reasonMsg.getValue();
                } else if ((code == ConnectionResult.SERVICE_DISABLED)
                        || (code == ConnectionResult.SERVICE_MISSING_PERMISSION)) {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_google_service_disabled)
                            .setCode(activity, code)
                            .build();
                    error.reason = reasonMsg.getValue();
                } else if ((code == ConnectionResult.SERVICE_UPDATING)
                        || (code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)) {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_google_service_need_update)
                            .setCode(activity, code)
                            .build();
                    error.reason = reasonMsg.getValue();
                } else {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, R.string.netease_mpay_oversea__login_google_service_other_error)
                            .setCode(activity, code)
                            .build();
                    error.reason = reasonMsg.getValue();
                }
                mLoginHandler.onError(10005, error);
            } else {
                // Cleared before connecting so the coming onConnected can enter tryLogin.
                mSignInStarted = false;
                connect();
            }
        }

        /**
         * Subclasses call this first, so the loading dialog is gone before any dialog or result.
         */
        @Override
        public void onError(int errorCode, ApiError apiError) {
            hideLoading();
        }

        /**
         * Works on a copy of the error, so clearing its reason leaves the original untouched.
         * Confirm opens the app details screen of Play services, and the return arrives as
         * REQUEST_DETAILS_SETTING. When no activity handles that screen, or the user declines, a
         * cancel with no reason is dispatched.
         */
        protected void showSettingsDialog(final ApiError error) {
            final ApiError ae = new ApiError(error.reason);
            showConfirmDialog(ae, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE));
                        activity.startActivityForResult(intent, REQUEST_DETAILS_SETTING);
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ae.reason = null;
                        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, ae), loginParams.getCallback());
                    }

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ae.reason = null;
                    resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, ae), loginParams.getCallback());
                }
            });
        }

        /**
         * Overwrites the error's faqUrl with one built with 1 before showing a cancelable confirm
         * dialog.
         */
        protected void showConfirmDialog(final ApiError apiError, DialogInterface.OnClickListener confirmClickListener,
                                         DialogInterface.OnClickListener cancelClickListener) {
            apiError.faqUrl = buildFaqUrl(null, 1);
            String confirm = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            String cancel = activity.getString(R.string.netease_mpay_oversea__confirm_cancel);
            AlertPresenter.AlertBuilder.cancelableDialog(activity, apiError.reason,
                    confirm, confirmClickListener, cancel, cancelClickListener, apiError.faqUrl)
                    .show();
        }

        @Override
        public void onLoginSuccess(String uid, LoginResponse response, boolean isGuest) {
            LoginType loginType = (isGuest ? LoginType.GUEST : LoginType.GOOGLE);
            // The server's account type wins unless it is UNKNOWN, in which case isGuest picks
            // GUEST or GOOGLE; the result is reported under the original loginParams scene.
            LoginType accountType = LoginType.UNKNOWN == response.accountType ? loginType : response.accountType;
            resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(
                    loginParams.loginType, uid, response.userId, accountType, response.accountName, response.accountTypes), loginParams.getCallback());
        }

        /**
         * Same pattern as showSettingsDialog, opening the store page of Play services; the return
         * arrives as REQUEST_MARKET.
         */
        protected void showMarketDialog(final ApiError error) {
            final ApiError ae = new ApiError(error.reason);
            showConfirmDialog(ae, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE));
                        activity.startActivityForResult(intent, REQUEST_MARKET);
                        dialog.dismiss();
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        ae.reason = null;
                        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, ae), loginParams.getCallback());
                    }

                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ae.reason = null;
                    resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(requestType, ae), loginParams.getCallback());
                }
            });
        }

        @Override
        public BaseApiRequest.Scene getScene() {
            return requestType;
        }
    }

    /**
     * Gets the server auth code: silent sign-in first, then the interactive intent, blocking the
     * worker thread until onActivityResult notifies. An empty result becomes an error for
     * mLoginHandler; a code is exchanged by GuestTokenTask for a RetryHandler and by
     * GoogleAuthTask otherwise.
     */
    private class AuthCodeTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... params) {
            // await blocks for up to 15 seconds, which is why this runs off the main thread; a
            // timed-out result is not successful and falls through to the interactive sign-in.
            GoogleSignInResult result = Auth.GoogleSignInApi.silentSignIn(googleApiClient).await(15, TimeUnit.SECONDS);
            synchronized (googleApiClient) {
                if (result.isSuccess() && result.getSignInAccount() != null) {
                    serverAuthCode = result.getSignInAccount().getServerAuthCode();
                } else {
                    // interactive sign-in; onActivityResult stores the code and notifies
                    startSignIn(REQUEST_AUTH);
                    try {
                        // wait releases the monitor so onActivityResult can enter and notify; it
                        // has no timeout, and on interrupt serverAuthCode keeps its previous
                        // value.
                        googleApiClient.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return serverAuthCode;
        }

        @Override
        protected void onPostExecute(String authCode) {
            // Both null, from a cancelled interactive sign-in, and empty count as failure.
            if (TextUtils.isEmpty(authCode)) {
                int stringId = R.string.netease_mpay_oversea__login_google_connect_err;
                int errorCode = 10001;
                if (mLoginHandler instanceof RetryHandler) {
                    stringId = R.string.netease_mpay_oversea__login_google_connect_retry;
                    errorCode = 10002;
                } else if (mLoginHandler.getScene() == BaseApiRequest.Scene.LOGIN
                        && (mLocalAccount != null && mLocalAccount.isLoggedIn())) {
                    needRelogin = true;
                }
                ErrorMessage reasonMsg;
                ApiError apiError;
                // A cancel keeps errorCode 10001 or 10002 but uses the cancel text with the
                // CANCELED code; other failures use the fixed code 21.
                if (userCancelled) {
                    stringId = R.string.netease_mpay_oversea__login_google_cancel;
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, stringId)
                            .setCode(activity, ConnectionResult.CANCELED)
                            .build();
                    apiError = new ApiError(reasonMsg.getValue());
                } else {
                    reasonMsg = new ErrorMessage.MessageBuilder(loginParams.sessionId)
                            .setTextResource(activity, stringId)
                            .setCode(activity, 21)
                            .build();
                    apiError = new ApiError(reasonMsg.getValue());
                }
                apiError.faqUrl = buildFaqUrl(null, 3);
                mLoginHandler.onError(errorCode, apiError);
            } else {
                // Kept so LoginCallback's retry dialog can resend it.
                loginAuthCode = authCode;
                if (mLoginHandler instanceof RetryHandler) {
                    new GuestTokenTask(activity, loginParams.sessionId, loginAuthCode, mLoginHandler.getScene(),
                            mLocalAccount == null ? null : mLocalAccount.uid, new AccountTask.TaskCallback() {
                        @Override
                        public void onError(int errorCode, ApiError rawError) {
                            hideLoading();
                            mLoginHandler.onError(errorCode, rawError);
                        }

                        @Override
                        public void onResult(String uid, LoginResponse response, boolean isGuest) {
                            hideLoading();
                            mLoginHandler.onLoginSuccess(uid, response, isGuest);
                        }
                    }).execute();
                } else {
                    // Account and token come from the request only when it is a BindRequest;
                    // otherwise null is passed for both.
                    new GoogleAuthTask(activity, loginParams.sessionId, loginAuthCode,
                            mLocalAccount == null ? null : mLocalAccount.uid,
                            loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) loginParams).account : null,
                            loginParams instanceof HandlerArgs.BindRequest ? ((HandlerArgs.BindRequest) loginParams).token : null,
                            mLoginHandler.getScene(), mTaskCallback).execute();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the loading dialog before the background sign-in starts. Each result path
            // hides it again. Each attempt starts with no cancel recorded.
            userCancelled = false;
            showLoading();
        }
    }
}
