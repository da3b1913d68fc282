/*
 * Receives the data string of an extended function call.
 */
package com.netease.ntunisdk.base;

public interface OnExtendFuncListener {
    void onExtendFuncCall(String data);
}
