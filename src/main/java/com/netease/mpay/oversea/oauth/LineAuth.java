/*
 * Reads the LINE SDK's current profile and access token synchronously on the calling thread and
 * reports them. It fails with -1 when there is no token, and any exception from the SDK calls is
 * swallowed and also ends in onFailure(-1).
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.netease.mpay.oversea.support.PlatformChecker;

public class LineAuth {
    public void authorize(Activity context, @Nullable AuthCallback callback) {
        String channelId = PlatformChecker.getLineChannelId(context);
        final LineApiClient apiClient = new LineApiClientBuilder(context.getApplicationContext(), channelId).build();
        String uid = null;
        String accessToken = null;
        if (apiClient != null) {
            try {
                if (apiClient.getProfile() != null
                        && apiClient.getProfile().getResponseData() != null) {
                    uid = apiClient.getProfile().getResponseData().getUserId();
                }

                // If the token response carries no data, the call throws inside the try and ends
                // as a failure. On success the uid can still be null when the profile lookup
                // returned nothing.
                final LineApiResponse<LineAccessToken> accessTokenResponse =
                        apiClient.getCurrentAccessToken();
                accessToken = accessTokenResponse.getResponseData().getAccessToken();
                if (!TextUtils.isEmpty(accessToken)) {
                    if (callback != null) {
                        callback.onSuccess(uid, accessToken);
                    }
                    return;
                }
            } catch (Exception e) {
            }
        }
        if (callback != null) {
            callback.onFailure(-1);
        }
    }
}
