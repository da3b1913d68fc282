/*
 * Drives the user-protocol prompt for one activity, building one dialog and one provider at
 * construction. showProtocol gives the uid to the dialog on the calling thread, then starts a
 * background task that refreshes the protocol and decides whether to show it. getProtocolInfo and
 * saveConfirmByUid read the provider state from the last completed refresh, so they depend on that
 * task having run. killGame ends the activity and the process.
 */
package com.netease.ntunisdk.base.protocol;

import android.app.Activity;
import android.os.Process;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.protocol.data.ProtocolI18n;
import com.netease.ntunisdk.base.protocol.data.ProtocolProvider;
import com.netease.ntunisdk.base.protocol.view.ProtocolDialog;

public final class ProtocolManager {

    static final String TAG = "UniSDK-protocol-manager";

    Activity activity;

    ProtocolDialog protocolView;
    ProtocolProvider provider;

    public ProtocolManager(final Activity activity) {
        this.activity = activity;
        protocolView = new ProtocolDialog(activity, this);
        provider = new ProtocolProvider(activity);
    }

    public final ProtocolI18n getProtocolInfo() {
        return provider.getProtocolInfo();
    }

    public final void onConfigurationChanged() {
        UniSdkUtils.i(TAG, "handleOnConfigurationChanged");
        if (protocolView != null) {
            protocolView.reload();
        }
    }

    /**
     * Sets the dialog uid at once, then fetches and checks the protocol off the UI thread.
     */
    public final void showProtocol(String uid, boolean forceShow) {
        UniSdkUtils.i(TAG, "showProtocol >> uid = " + uid);

        protocolView.setUid(uid);

        new Thread(new ShowProtocolTask(this, forceShow, uid)).start();
    }

    public final void saveConfirmByUid(final String uid) {
        provider.saveConfirmByUid(uid);
    }

    /**
     * Ends the game after the protocol was rejected.
     */
    public final void killGame(final Activity activity) {
        activity.finish();
        // finish() only closes the activity; killing this process's own pid ends the whole app
        // right after.
        Process.killProcess(Process.myPid());
    }

}
