// Stand-in for the Twitter Kit's OAuth signing (OAuth Echo headers for verify_credentials).
package com.twitter.sdk.android.core;

import java.util.HashMap;
import java.util.Map;

public class OAuthSigning {
    private final TwitterAuthConfig authConfig;
    private final TwitterAuthToken authToken;

    public OAuthSigning(TwitterAuthConfig authConfig, TwitterAuthToken authToken) {
        this.authConfig = authConfig;
        this.authToken = authToken;
    }

    public Map<String, String> getOAuthEchoHeadersForVerifyCredentials() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-Auth-Service-Provider", "https://api.twitter.com/1.1/account/verify_credentials.json");
        // Unlike the Twitter Kit, this header has no nonce, timestamp or signature.
        headers.put("X-Verify-Credentials-Authorization", "OAuth oauth_consumer_key=\""
                + (authConfig == null ? "" : authConfig.getConsumerKey()) + "\", oauth_token=\"" + authToken.token
                + "\", oauth_version=\"1.0\"");
        return headers;
    }
}
