/*
 * Connects a hardware-performance manager singleton to the plugin's activity lifecycle and sends
 * that manager's update callbacks to native code. The lifecycle callbacks here are empty.
 * initialize passes the parameter string to the manager and, only if the manager then reports
 * itself initialized, registers this object as the listener. After that, onHardwarePerfUpdated
 * hands each update string to the native method. The getters and forwarding calls check
 * isInitialized first, so before setup they return empty strings or do nothing.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.g90na.HardwarePerfMgr;
import com.netease.g90na.OnHardwarePerfListener;

public class PluginNeoXHardwarePerf implements IPlugin, OnHardwarePerfListener {

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    public void initialize(String params) {
        HardwarePerfMgr.getInstance().initialize(params);
        if (isInitialized()) {
            // Registration depends on initialization succeeding: if the manager fails to
            // initialize, no listener is set and native code receives no updates.
            HardwarePerfMgr.getInstance().getHardwarePerfInst().setHardwarePerfListener(this);
        }
    }

    public boolean isInitialized() {
        return HardwarePerfMgr.getInstance().isInitialized();
    }

    /**
     * Unlike the other calls, dispose reaches the manager without an initialization check.
     */
    public void dispose() {
        HardwarePerfMgr.getInstance().dispose();
    }

    /**
     * Returns an empty string rather than touching the underlying instance when the manager is not
     * initialized; getSdkVersion follows the same rule.
     */
    public String getSdkName() {
        if (isInitialized()) {
            return HardwarePerfMgr.getInstance().getHardwarePerfInst().getName();
        }
        return "";
    }

    public String getSdkVersion() {
        if (isInitialized()) {
            return HardwarePerfMgr.getInstance().getHardwarePerfInst().getVersion();
        }
        return "";
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent newIntent) {
    }

    @Override
    public void onBackPressed(Activity activity) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outBundle) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Silently drops the parameter string if called before initialize succeeds;
     * applyHardwareResource behaves the same way.
     */
    public void updateGameInfo(String params) {
        if (isInitialized()) {
            HardwarePerfMgr.getInstance().getHardwarePerfInst().updateGameInfo(params);
        }
    }

    public void applyHardwareResource(String params) {
        if (isInitialized()) {
            HardwarePerfMgr.getInstance().getHardwarePerfInst().applyHardwareResource(params);
        }
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration config) {

    }

    @Override
    public void onHardwarePerfUpdated(String params) {
        // Passes the listener's string through unchanged to the native side.
        NativeOnHardWarePerfUpdated(params);
    }

    public static native void NativeOnHardWarePerfUpdated(String strXml);

    @Override
    public String getName() {
        return "hardware_perf";
    }
}
