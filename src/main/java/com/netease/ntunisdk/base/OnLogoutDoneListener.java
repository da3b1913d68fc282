/*
 * Receives a logout result code; SdkBase.logoutDone forwards it when set.
 */
package com.netease.ntunisdk.base;

public interface OnLogoutDoneListener {
    void logoutDone(int code);
}
