// Stand-in for the Facebook SDK's AccessTokenTracker (told when the current access token changes).
package com.facebook;

public abstract class AccessTokenTracker {
    /**
     * Never called here; the SDK calls it on each token change.
     */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
    }
}
