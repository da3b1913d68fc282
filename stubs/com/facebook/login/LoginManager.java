// Stand-in for the Facebook SDK's LoginManager (Facebook sign-in): signs in the user with a token it makes.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The Facebook user signed in on this device. */
    public static String userId = "fb10001";

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        return this;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        final FacebookCallback<LoginResult> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) {
                    return;
                }
                if ("cancel".equals(outcome)) {
                    cb.onCancel();
                } else if ("error".equals(outcome)) {
                    cb.onError(new FacebookException("login failed"));
                } else {
                    AccessToken token = new AccessToken(userId + "." + UUID.randomUUID().toString().replace("-", ""),
                            null, userId);
                    AccessToken.setCurrentAccessToken(token);
                    cb.onSuccess(new LoginResult(token, new HashSet<String>(permissions), new HashSet<String>()));
                }
            }
        });
    }
}
