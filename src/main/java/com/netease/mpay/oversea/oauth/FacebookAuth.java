/*
 * Makes sure the Facebook SDK is initialized, then passes the access token it already holds, with
 * that token's user id, to the callback. With no current token it fails with -1. No login screen
 * is started here.
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import javax.annotation.Nullable;

public class FacebookAuth {

    public FacebookAuth() {
    }

    public void authorize(final Activity activity, @Nullable final AuthCallback callback) {
        FacebookSdk.sdkInitialize(activity, new FacebookSdk.InitializeCallback() {
            @Override
            public void onInitialized() {
                // Only the cached token is consulted, so this succeeds only if an earlier Facebook
                // login left one behind.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    String token = accessToken.getToken();
                    String uid = accessToken.getUserId();
                    if (callback != null) {
                        callback.onSuccess(uid, token);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailure(-1);
                    }
                }
            }
        });
    }

}
