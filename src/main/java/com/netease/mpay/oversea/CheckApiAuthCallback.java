package com.netease.mpay.oversea;

/**
 * Result of isThirdPartyAuthValid(): a status 300-304 and whether the channel's sign-in is valid.
 */
public interface CheckApiAuthCallback {
    void isAuthValid(int status, boolean isValid);
}
