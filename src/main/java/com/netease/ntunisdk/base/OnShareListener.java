/*
 * Receives the share result that SdkBase.shareFinished forwards when set.
 */
package com.netease.ntunisdk.base;

public interface OnShareListener {
    void onShareFinished(boolean success);
}
