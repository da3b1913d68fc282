/*
 * Success and failure callbacks, each with a function id and result string.
 */
package com.netease.ntunisdk.base;

public interface OnVerifyListener {
    void onSuccess(int functionId, String result);

    void onFailure(int functionId, String result);
}
