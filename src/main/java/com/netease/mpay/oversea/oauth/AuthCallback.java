/*
 * Receives a login outcome: a user id and token, or an error code.
 */
package com.netease.mpay.oversea.oauth;

public interface AuthCallback {
    void onSuccess(String uid, String accessToken);

    void onFailure(int errCode);
}
