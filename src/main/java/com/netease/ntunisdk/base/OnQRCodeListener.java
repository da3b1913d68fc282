/*
 * Callback taking the path string of a created QR code.
 */
package com.netease.ntunisdk.base;

public interface OnQRCodeListener {
    void createQRCodeDone(String path);
}
