// Stand-in for the LINE SDK's API client: reads the session of the last LINE sign-in.
package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.auth.LineLoginApi;

public class LineApiClient {
    LineApiClient() {
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = LineLoginApi.currentToken;
        return new LineApiResponse<LineAccessToken>(token == null ? null : new LineAccessToken(token));
    }

    /**
     * No server call, unlike the SDK.
     */
    public LineApiResponse<LineProfile> getProfile() {
        return new LineApiResponse<LineProfile>(LineLoginApi.currentToken == null ? null : new LineProfile(LineLoginApi.userId));
    }
}
