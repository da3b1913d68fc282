// Stand-in for the LINE SDK's LineLoginApi (LINE sign-in; the class PlatformChecker probes): the login screen's answer travels in its intent.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiError;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;

import java.util.UUID;

public class LineLoginApi {
    /** Test switch: null completes the next sign-in; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The LINE user signed in on this device. */
    public static String userId = "U10001";
    /** The token of the last LINE sign-in, read by LineApiClient. */
    public static String currentToken;

    public static Intent getLoginIntent(Context context, String channelId) {
        String outcome = nextOutcome;
        nextOutcome = null;
        Intent intent = new Intent("com.linecorp.linesdk.auth.LOGIN");
        if (outcome != null) {
            return intent.putExtra("outcome", outcome);
        }
        // The token is made here, with no login screen; the SDK gets it only after the user signs
        // in.
        return intent.putExtra("accessToken", userId + "." + UUID.randomUUID().toString().replace("-", ""));
    }

    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        if (intent == null || "cancel".equals(intent.getStringExtra("outcome"))) {
            return new LineLoginResult(LineApiResponseCode.CANCEL, null, new LineApiError(-1));
        }
        String token = intent.getStringExtra("accessToken");
        if (token == null) {
            return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, new LineApiError(500));
        }
        currentToken = token;
        return new LineLoginResult(LineApiResponseCode.SUCCESS, new LineCredential(new LineAccessToken(token)), new LineApiError(-1));
    }
}
