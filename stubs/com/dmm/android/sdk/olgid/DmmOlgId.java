// Stand-in for the DMM OLG ID SDK (DMM sign-in): signs in at once and hands back a token it makes as the callback body.
package com.dmm.android.sdk.olgid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;

import java.util.UUID;

public class DmmOlgId {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The DMM user signed in on this device. */
    public static String userId = "dmm10001";

    private static final DmmOlgId instance = new DmmOlgId();
    private volatile boolean loggedIn;

    public static DmmOlgId getInstance() {
        return instance;
    }

    public static void initializeSDK(Context context, String appId, String consumerKey, String consumerSecret,
                                     String clientId, String clientSecret, String arg6, String arg7, String arg8)
            throws DmmOlgIdInitializeException {
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void logout() {
        loggedIn = false;
    }

    /** Signs in without showing a screen, so it returns false (no activity result follows). */
    public boolean login(Activity activity) {
        loggedIn = true;
        return false;
    }

    public boolean registerProfile(Activity activity) {
        return false;
    }

    public void publishInternalSession(final DmmOlgIdAccessTokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (loggedIn) {
                    callback.onSuccess(DmmOlgId.this, DmmOlgIdAccessTokenCallback.Kind.PUBLISH_INTERNAL_SESSION);
                } else {
                    callback.onFailure(DmmOlgId.this, DmmOlgIdAccessTokenCallback.Kind.PUBLISH_INTERNAL_SESSION,
                            DmmOlgIdAccessTokenCallback.ErrorKind.REQUIRE_LOGIN);
                }
            }
        });
    }

    public void getOlgId(final DmmGetOlgIdCallback callback, String configUrl) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("cancel".equals(outcome)) {
                    callback.onCancel(DmmOlgId.this);
                } else if (outcome != null) {
                    callback.onFailure(DmmOlgId.this, DmmGetOlgIdProgress.GET_OLG_ID, new DmmOlgIdResult(false, null, 500, null));
                } else {
                    callback.onSuccess(DmmOlgId.this, new DmmOlgIdResult(true, null, 0,
                            userId + "." + UUID.randomUUID().toString().replace("-", "")));
                }
            }
        });
    }
}
