// Stand-in for the Twitter Kit's TwitterAuthClient (Twitter sign-in): signs in with a token it makes.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The Twitter user signed in on this device. */
    public static long userId = 10001L;

    /**
     * The Kit opens a sign-in screen; this answers at once via the main looper.
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (outcome != null) {
                    callback.failure(new TwitterException("cancel".equals(outcome) ? "Authorization failed, request was canceled."
                            : "Authorization failed."));
                    return;
                }
                TwitterSession session = new TwitterSession(new TwitterAuthToken(
                        userId + "." + UUID.randomUUID().toString().replace("-", ""), "secret"), userId);
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<TwitterSession>(session));
            }
        });
    }

    public int getRequestCode() {
        return 140;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
