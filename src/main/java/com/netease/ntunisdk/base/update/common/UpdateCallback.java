/*
 * Receives one update result as an integer code and data object.
 */
package com.netease.ntunisdk.base.update.common;

/**
 * 更新结果回调，由UpdateHandler在主线程调用。
 */
public interface UpdateCallback {
    void onReceiveResult(int code, Object data);
}
