// Stand-in for the crash-hunter SDK: catches uncaught exceptions, calls the callback and posts the report.
package com.netease.androidcrashhandler;

import android.content.Context;

import java.util.UUID;

public class AndroidCrashHandler {
    private static final AndroidCrashHandler instance = new AndroidCrashHandler();
    private final MyNetworkUtils networkUtils = new MyNetworkUtils();
    private MyCrashCallBack callBack;
    private String crashIdentity = "";

    public static AndroidCrashHandler getInstance() {
        return instance;
    }

    public MyNetworkUtils getNetworkUtils() {
        return networkUtils;
    }

    public void setCallBack(MyCrashCallBack callBack) {
        this.callBack = callBack;
    }

    public String getCrashIdentity() {
        return crashIdentity;
    }

    public void setResVersion(String version) {
        networkUtils.getDefaultPostEntity().setParam("res_version", version);
    }

    public void startCrashHandle(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                crashIdentity = UUID.randomUUID().toString();
                if (callBack != null) {
                    callBack.crashCallBack();
                }
                MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
                entity.setParam("identify", crashIdentity);
                entity.setParam("error_type", "JAVA_CRASH");
                entity.setParam("stack", android.util.Log.getStackTraceString(ex));
                networkUtils.post(entity);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }
}
