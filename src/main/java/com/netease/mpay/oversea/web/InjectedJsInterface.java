/*
 * Callbacks that a page bridge forwards to the host: messages, errors, login and verify results,
 * clipboard, closing, readiness, progress and token requests.
 */
package com.netease.mpay.oversea.web;

public interface InjectedJsInterface {
    void toast(String text);

    void alert(String text);

    void onError(int errorCode, String errorMsg);

    void onUserLogin(String deviceId);

    void onVerify(String result);

    void screenShot();

    void saveToClipboard(String text);

    void closeWindow();

    void onReady();

    void onProgress(int progress);

    void getSDKToken();

}
