/*
 * Receives the code that SdkBase.protocolFinish forwards when set.
 */
package com.netease.ntunisdk.base;

public interface OnProtocolFinishListener {
    void onProtocolFinish(int code);
}
