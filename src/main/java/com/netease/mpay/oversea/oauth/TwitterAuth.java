/*
 * Turns an existing Twitter session into OAuth Echo headers for verifying credentials, serialized
 * as a JSON object, and reports them with the user id. authorize initializes the Twitter SDK with
 * the consumer key and secret from the platform config on every call, then looks up the active
 * session. No session means onFailure(-1), and no login screen is started.
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.support.SdkConfig;
import com.twitter.sdk.android.core.OAuthSigning;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Map;

public class TwitterAuth {

    /**
     * Signs with the app's auth config and the session's token. Each header name becomes one JSON
     * property, so a map of two headers becomes a JSON string with two properties. A null session
     * gives null, which authorize treats as a failure.
     */
    private String buildAuthHeaders(TwitterSession session){
        if(session == null) {
        	return null;
        }

        TwitterAuthToken authToken = session.getAuthToken();
        TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        OAuthSigning oAuthSigning = new OAuthSigning(authConfig, authToken);
        Map<String, String> authHeaders = oAuthSigning.getOAuthEchoHeadersForVerifyCredentials();
        JsonObject authJson = new JsonObject();
        for(Map.Entry<String, String> entry : authHeaders.entrySet()) {
            authJson.addProperty(entry.getKey(), entry.getValue());
        }

        return authJson.toString();
    }

    public void initTwitter(Activity context){
        String consumerKey = PlatformChecker.getTwitterKey(context);
        String consumerSecret = PlatformChecker.getTwitterSecret(context);
        TwitterAuthConfig authConfig = new TwitterAuthConfig(consumerKey,consumerSecret);
        // The SDK's debug logging follows SdkConfig.isRefreshing.
        Twitter.initialize(new TwitterConfig.Builder(context)
        .twitterAuthConfig(authConfig)
        .debug(SdkConfig.isRefreshing)
        .build());
    }

    public void authorize(final Activity context, @Nullable final AuthCallback callback) {
        initTwitter(context);
        TwitterSession activeSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (activeSession != null) {
            String strToken = buildAuthHeaders(activeSession);
            // The numeric user id is sent as a decimal string, and the JSON header string is sent
            // in the token slot.
            String uid = Long.toString(activeSession.getUserId());
            if(!TextUtils.isEmpty(strToken)) {
            	if(callback != null) {
                    callback.onSuccess(uid, strToken);
                }
            	return;
            }
        }
        
        if (callback != null) {
            callback.onFailure(-1);
        }
    }
}
