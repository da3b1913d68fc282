/*
 * Connects the Huawei IAware game SDK to the HardwarePerfBase contract. initialize registers the
 * app's package name with a callback that passes device status strings to the current listener.
 * updateGameInfo forwards game data only while the SDK object exists. Resource requests are not
 * supported.
 */
package com.netease.g90na;

import android.content.Context;
import android.util.Log;

import com.huawei.iaware.sdk.gamesdk.IAwareGameSdk;

public class HardwarePerfHuawei implements HardwarePerfBase {

    private static final String TAG = "HardwarePerfHuawei";

    private IAwareGameSdk awareGameSdk = null;

    private OnHardwarePerfListener listener = null;

    @Override
    public void initialize() {
        Context context = Client.getContext();
        // With no Context, awareGameSdk stays null, so isInitialized reports false and
        // updateGameInfo does nothing.
        if (context == null) {
            Log.e(TAG, "initialize fail, context null");
            return;
        }

        /* 创建IAwareGameSdk对象 */
        awareGameSdk = new IAwareGameSdk();
        awareGameSdk.registerGame(context.getPackageName(),
                new IAwareGameSdk.GameCallBack() {
                    // The listener field is read each time the callback fires, so a listener set
                    // after initialize still receives updates.
                    @Override
                    public void getPhoneInfo(String valueNames) {
                        //设备状态上报回调
                        if (listener != null) {
                            listener.onHardwarePerfUpdated(valueNames);
                        }
                    }
                });
    }

    @Override
    public boolean isInitialized() {
        // Only means the SDK object was created; registration is not confirmed by anything shown
        // here.
        return awareGameSdk != null;
    }

    @Override
    public void dispose() {
        // Drops the reference only; no call is made to unregister from the SDK.
        awareGameSdk = null;
    }

    @Override
    public void updateGameInfo(String gameInfo) {
        Log.d(TAG, "updateGameInfo");

        if (awareGameSdk == null) {
            return;
        }

        awareGameSdk.updateGameAppInfo(gameInfo);
    }

    @Override
    public void applyHardwareResource(String resource) {
        Log.d(TAG, "applyHardwareResource not support");
    }

    @Override
    public void setHardwarePerfListener(OnHardwarePerfListener listener) {
        Log.d(TAG, "setHardwarePerfListener");

        this.listener = listener;
    }

    @Override
    public String getName() {
        return "huawei";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }
}
