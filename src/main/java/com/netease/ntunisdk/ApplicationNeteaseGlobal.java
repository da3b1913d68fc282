/*
 * Hooks the host application's startup for the netease_global channel. At attach it installs
 * MultiDex only on devices older than Lollipop. At create it starts the overseas payment library
 * and catches anything it throws.
 */
package com.netease.ntunisdk;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.netease.mpay.oversea.MpayOverseaApplication;
import com.netease.ntunisdk.base.SdkApplication;

public class ApplicationNeteaseGlobal extends SdkApplication {
    private static final String TAG = "UniSDK netease_global";

    public ApplicationNeteaseGlobal(Context ctx) {
        super(ctx);
    }

    @Override
    public String getChannel() {
        return "netease_global";
    }

    @Override
    public void handleOnApplicationAttachBaseContext(Context base, Application application) {
        Log.d(TAG, "handleOnApplicationAttachBaseContext...");
        // Lollipop and later runtimes load extra dex files on their own, so MultiDex is only
        // needed below that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            MultiDex.install(base);
        }
    }

    @Override
    public void handleOnApplicationOnCreate(Context base, Application application) {
        Log.d(TAG, "handleOnApplicationOnCreate...");
        // Catching Throwable also catches errors such as missing classes, so a failing payment
        // library is logged and startup still goes on.
        try {
            MpayOverseaApplication.onCreate(base);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }
}
