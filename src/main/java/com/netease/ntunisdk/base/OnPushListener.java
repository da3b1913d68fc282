/*
 * Callbacks for push results: local and remote sends, local cancels, and the user's push setting.
 */
package com.netease.ntunisdk.base;

public interface OnPushListener {
    void onCancelLocalPushFinished(boolean success);

    void onGetUserPushFinished(boolean status);

    void onSendLocalNotificationFinished(int id);

    void onSendPushNotificationFinished(boolean success);

    void onSetUserPushFinished(boolean status);
}
