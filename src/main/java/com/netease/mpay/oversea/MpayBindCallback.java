package com.netease.mpay.oversea;

/**
 * Result of bind(): the bound user, or an error code (1003 bind failed, 1004 closed, 1006 login
 * required, 1007 type not bindable).
 */
public interface MpayBindCallback {
    void onBindSuccess(User user);

    void onUserLogout();

    void onFailure(int errorCode, String message);
}
