// Stand-in for Login with Amazon's AuthorizationManager (Amazon sign-in; the class PlatformChecker probes): signs in with a token it makes.
package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;

import java.util.UUID;

public class AuthorizationManager {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The Amazon user signed in on this device. */
    public static String userId = "amzn10001";
    private static volatile String currentToken;

    /** Answers with the token of the last authorize, or an error when there is none. */
    public static void getToken(Context context, Scope[] scopes, final Listener<AuthorizeResult, AuthError> listener) {
        // With no token this stub calls onError; Login with Amazon calls onSuccess with a null
        // access token.
        final String token = currentToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null) {
                    listener.onError(new AuthError("not authorized"));
                } else {
                    listener.onSuccess(new AuthorizeResult(token, new User(userId)));
                }
            }
        });
    }

    public static void authorize(final AuthorizeRequest request) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AuthorizeListener listener = request.getRequestContext().getListener();
                if ("cancel".equals(outcome)) {
                    listener.onCancel(new AuthCancellation());
                } else if (outcome != null) {
                    listener.onError(new AuthError("authorize failed"));
                } else {
                    currentToken = userId + "." + UUID.randomUUID().toString().replace("-", "");
                    listener.onSuccess(new AuthorizeResult(currentToken, new User(userId)));
                }
            }
        });
    }
}
