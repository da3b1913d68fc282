/*
 * Receives the result code and text when a code scan finishes.
 */
package com.netease.ntunisdk.base;

public interface OnCodeScannerListener {
    void codeScannerFinish(int code, String codeInfo);
}
