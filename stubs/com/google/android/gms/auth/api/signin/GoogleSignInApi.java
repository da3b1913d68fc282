// Stand-in for Google Play services' GoogleSignInApi (Google sign-in): signs in with a server auth code it makes.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;

import java.util.UUID;

public class GoogleSignInApi {
    /** Test switch: null completes the next silent sign-in; "cancel" or "error" makes it fail. */
    public static String nextOutcome;
    /** The Google account signed in on this device. */
    public static String userId = "g10001";

    private static GoogleSignInAccount newAccount() {
        return new GoogleSignInAccount(userId, userId + "." + UUID.randomUUID().toString().replace("-", ""));
    }

    /** The device's account signs in silently unless a test set an outcome. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        String outcome = nextOutcome;
        nextOutcome = null;
        return new OptionalPendingResult<GoogleSignInResult>(new GoogleSignInResult(outcome == null ? newAccount() : null));
    }

    /** The account picker's answer travels in the intent; the caller's activity result hands it back. */
    public Intent getSignInIntent(GoogleApiClient client) {
        GoogleSignInAccount account = newAccount();
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("id", account.getId())
                .putExtra("serverAuthCode", account.getServerAuthCode());
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("serverAuthCode") == null) {
            return new GoogleSignInResult(null);
        }
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("serverAuthCode")));
    }

    public void signOut(GoogleApiClient client) {
    }
}
