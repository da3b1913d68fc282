/*
 * Builds the Google API client used for sign-in and reports which optional permissions the current
 * login response grants for Google and Facebook. The client options and every scope check read the
 * shared login response from MpayLoginManager, so they reflect whatever response is current at
 * call time.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleApiHelper {
    /**
     * Options are assembled in a fixed order: choose the base sign-in options, add the server auth
     * code, profile and optional email requests to that builder, then attach it to the client.
     * Null callback or listener arguments are not registered.
     */
    public static GoogleApiClient createGoogleClient(Activity activity, GoogleApiClient.ConnectionCallbacks callback, GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity);
        GoogleSignInOptions.Builder signInOptionBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin()) {
            builder.addApi(Games.API);
            // Replacing the options builder only works because nothing has been requested on the
            // default one yet; requests made before this block would be dropped.
            signInOptionBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
        }
        signInOptionBuilder.requestServerAuthCode(PlatformChecker.getGoogleWebClientId(activity)).requestProfile();

        if (isGoogleEmailGranted()) {
            signInOptionBuilder.requestEmail();
        }
        builder.addApi(Auth.GOOGLE_SIGN_IN_API, signInOptionBuilder.build());
        if (callback != null) {
            builder.addConnectionCallbacks(callback);
        }
        if (connectionFailedListener != null) {
            builder.addOnConnectionFailedListener(connectionFailedListener);
        }
        return builder.build();
    }

    public static boolean isGoogleEmailGranted() {
        return hasScope(LoginType.GOOGLE, "email");
    }

    public static boolean hasScope(LoginType accountType, String scope) {
        ArrayList<String> scopes = MpayLoginManager.getInstance().getLoginResponse().getAccountIds(accountType);
        // True only when the granted list is non-null, non-empty and contains a non-empty scope;
        // for example a list ["email"] with "email" gives true, while a null list gives false.
        return (scopes != null && !scopes.isEmpty()) && !TextUtils.isEmpty(scope) && scopes.contains(scope);
    }

    public static boolean isFacebookEmailGranted() {
        return hasScope(LoginType.FACEBOOK, "email");
    }

    public static List<String> getFacebookPermissions() {
        if (isFacebookEmailGranted()) {
            return Arrays.asList("public_profile", "email");
        } else {
            return Arrays.asList("public_profile");
        }
    }
}
