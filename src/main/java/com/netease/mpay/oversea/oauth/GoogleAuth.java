/*
 * Gets a Google server auth code and account id by connecting a GoogleApiClient and running a
 * silent sign-in, then reports the result on an AuthCallback. connect creates the client once,
 * stores the callback and starts the connection; the client then calls onConnected,
 * onConnectionSuspended or onConnectionFailed on this object. Before signing in, onConnected
 * checks the connection result of either the Games API or the sign-in API, depending on the login
 * response. The callback is held in a field, so a second connect on the same instance replaces it.
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.task.handlers.GoogleApiHelper;
import com.netease.mpay.oversea.tools.Logging;

import java.util.concurrent.TimeUnit;

public class GoogleAuth implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private GoogleApiClient client;
    private AuthCallback callback;
    private ConnectionResult connectionResult;

    public GoogleAuth() {
    }

    /**
     * Success needs a non-empty server auth code. The auth code, not an access token, is passed as
     * the token argument, with the account id as uid. A null callback makes this a no-op.
     */
    private void handleSignInResult(@NonNull GoogleSignInResult result, AuthCallback callback) {
        if (callback != null) {
            String authCode="";
            String uid=null;
            if (result.isSuccess()&& result.getSignInAccount()!=null){
                authCode = result.getSignInAccount().getServerAuthCode();
                uid = result.getSignInAccount().getId();
            }
            if (!TextUtils.isEmpty(authCode)) {
                Logging.log("QA", "uid=" + uid);
                callback.onSuccess(uid, authCode);
            } else {
                callback.onFailure(-1);
                Logging.log("QA: Google login Failed");
            }
        }
    }

    private GoogleApiClient createClient(Activity context) {
        return GoogleApiHelper.createGoogleClient(context, this, this);
    }

    /**
     * Creates the client lazily, with this object as both its connection and failure listener. The
     * placeholder connection result is replaced in onConnected. Later calls reuse the first
     * client, even for a different activity.
     */
    public synchronized void ensureClient(Activity context) {
        if (client == null) {
            client = createClient(context);
            connectionResult = new ConnectionResult(17);
        }
    }

    public void connect(Activity context, @Nullable AuthCallback callback) {
        ensureClient(context);
        // Stored before connecting so that the connection callbacks report to this caller.
        this.callback = callback;
        client.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if (MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin()) {
            //in case of game login
            connectionResult = client.getConnectionResult(Games.API);
        } else {
            connectionResult = client.getConnectionResult(Auth.GOOGLE_SIGN_IN_API);
        }
        // If the chosen API did not connect, this fails without trying to sign in.
        if (connectionResult.isSuccess()) {
            OptionalPendingResult<GoogleSignInResult> pendingResult =
                    Auth.GoogleSignInApi.silentSignIn(client);
            // A cached sign-in can be ready at once. Otherwise the result arrives through the
            // callback, with the wait capped at 15 seconds.
            if (pendingResult.isDone()) {
                handleSignInResult(pendingResult.get(), this.callback);
            } else {
                // There's no immediate result ready, waits for the async callback.
                pendingResult.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(@NonNull Result result) {
                        handleSignInResult((GoogleSignInResult) result, callback);
                    }
                }, 15, TimeUnit.SECONDS);
            }
        } else {
            if (callback != null) {
                callback.onFailure(-1);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (callback != null) {
            callback.onFailure(-1);
        }
    }


    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (callback != null) {
            callback.onFailure(-1);
        }
    }
}
