/*
 * Callback taking a JSON parameter string and a returnMethod string.
 */
package com.netease.ntunisdk.base;

public interface OnWebViewListener {
    void OnWebViewNativeCall(String jsonObjectParam, String returnMethod);
}
