/*
 * Connects OPPO's OifaceManager to the HardwarePerfBase contract. initialize gets the manager
 * singleton and subscribes to system status, which is forwarded to the current listener. Game info
 * and resource requests pass straight through while the manager is held. isInitialized and
 * getVersion both depend on the manager reporting an oiface version.
 */
package com.netease.g90na;

import android.util.Log;

import com.oppo.oiface.CallBack;
import com.oppo.oiface.OifaceManager;

public class HardwarePerfOppo implements HardwarePerfBase {

    private static final String TAG = "HardwarePerfOppo";

    private OifaceManager manager = null;

    private OnHardwarePerfListener listener = null;

    @Override
    public void initialize() {
        // Reuses the manager already held, so a second initialize call only registers another
        // status callback.
        if (manager == null) {
            manager = OifaceManager.getInstance();
        }

        manager.systemStatus(new CallBack() {
            @Override
            public void systemCallBack(String arg) {
                if (listener != null) {
                    listener.onHardwarePerfUpdated(arg);
                }
            }
        });
    }

    @Override
    public boolean isInitialized() {
        // A held manager that reports no version counts as not initialized.
        return manager != null && manager.getOifaceversion() != null;
    }

    @Override
    public void dispose() {
        // Only drops the reference, so the status callback set in initialize is never removed
        // here.
        manager = null;
    }

    @Override
    public String getVersion() {
        // Returns "" rather than null when there is no manager or no version.
        if (manager == null) {
            return "";
        }

        String version = manager.getOifaceversion();
        if (version == null) {
            return "";
        }

        return version;
    }

    @Override
    public void updateGameInfo(String gameInfo) {
        Log.d(TAG, "updateGameInfo");

        if (manager == null) {
            return;
        }

        manager.updateGameInfo(gameInfo);
    }

    @Override
    public void applyHardwareResource(String resource) {
        Log.d(TAG, "applyHardwareResource");

        if (manager == null) {
            return;
        }

        // Passed through unchanged, and only while a manager is held.
        manager.applyHardwareResource(resource);
    }

    @Override
    public void setHardwarePerfListener(OnHardwarePerfListener listener) {
        Log.d(TAG, "setHardwarePerfListener");

        this.listener = listener;
    }

    @Override
    public String getName() {
        return "oppo";
    }
}
