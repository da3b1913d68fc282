/*
 * Receives a login result code; SdkBase.loginDone forwards it when set.
 */
package com.netease.ntunisdk.base;

public interface OnLoginDoneListener {
    void loginDone(int code);
}
