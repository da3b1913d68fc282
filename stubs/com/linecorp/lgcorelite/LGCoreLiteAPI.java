// Stand-in for LINE Game's LGCoreLite API (LINE Game sign-in; the class PlatformChecker probes): signs in with a token it makes.
package com.linecorp.lgcorelite;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;

import java.util.UUID;

public class LGCoreLiteAPI {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way; "no token" answers success without a token. */
    public static String nextOutcome;
    /** The LINE user (mid) signed in on this device. */
    public static String userId = "u10001";

    private final LGCoreLiteListener listener;
    private volatile String accessToken;

    LGCoreLiteAPI(LGCoreLiteListener listener) {
        this.listener = listener;
    }

    public LGInitState init() {
        return LGInitState.SUCCESS;
    }

    public void login(Activity activity) {
        final String outcome = nextOutcome;
        nextOutcome = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ("cancel".equals(outcome)) {
                    listener.onLoginResult(LGLoginState.CANCEL, null, new LGErrorResponse(LGLoginState.CANCEL.getCode()));
                } else if ("no token".equals(outcome)) {
                    listener.onLoginResult(LGLoginState.SUCCESS, new LGLoginData(userId, ""), null);
                } else if (outcome != null) {
                    listener.onLoginResult(LGLoginState.FAIL, null, new LGErrorResponse(LGLoginState.FAIL.getCode()));
                } else {
                    accessToken = userId + "." + UUID.randomUUID().toString().replace("-", "");
                    listener.onLoginResult(LGLoginState.SUCCESS, new LGLoginData(userId, accessToken), null);
                }
            }
        });
    }

    public void isAuthValid(final LGCoreLiteSocialGraphListener graphListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                graphListener.onIsAuthValidAsyncComplete(0, "OK", accessToken != null);
            }
        });
    }

    public void deleteAuthInfo() {
        accessToken = null;
    }
}
