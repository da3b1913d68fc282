package com.netease.mpay.oversea;

/**
 * Result of getThirdPartyCredentials(): the channel's uid and token, or a code 201-205.
 */
public interface SyncApiAuthCallback {
    /**
     * Gets the channel's own uid and token; onFailure gets the code instead.
     */
    void onSuccess(String uid, String token);

    void onFailure(int code);
}
