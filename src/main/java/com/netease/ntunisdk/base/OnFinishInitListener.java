/*
 * Callback handed to a channel's init to receive its result code.
 */
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
