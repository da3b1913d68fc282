/*
 * A plugin named "crashhunter" that sets up the AndroidCrashHandler library when the host activity
 * is created, and exposes helpers for its upload parameters and reports. onCreate fills the
 * handler's default post entity with the project and app key, registers a crash callback, and
 * starts the handler. setParam, getParam and the two post methods all start from that same default
 * entity. The other lifecycle hooks do nothing.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.DeviceInfo;
import com.netease.androidcrashhandler.MyCrashCallBack;
import com.netease.androidcrashhandler.MyNetworkUtils;
import com.netease.androidcrashhandler.MyPostEntity;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class PluginCrashHunter implements IPlugin {

    @Override
    public String getName() {
        return "crashhunter";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    @Override
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    @Override
    public void onRestart(Activity activity) {
    }

    @Override
    public void onResume(Activity activity) {
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        AndroidCrashHandler handler = AndroidCrashHandler.getInstance();
        MyPostEntity entity = handler.getNetworkUtils().getDefaultPostEntity();

        // Both values come from string resources looked up by name in the app package.
        // getIdentifier returns 0 when a name is absent, which leaves the defaults "unknown" and
        // "invalid".
        String project = "unknown";
        int resId = activity.getResources().getIdentifier("nxcrashhunter_project", "string", activity.getPackageName());
        if (resId != 0) {
            project = activity.getString(resId);
        }

        resId = activity.getResources().getIdentifier("nxcrashhunter_appkey", "string", activity.getPackageName());
        String appkey = "invalid";
        if (resId != 0) {
            appkey = activity.getString(resId);
        }

        entity.setParam("project", project);
        entity.setParam("appkey", appkey);

        Log.e("Start CrashHunter", "Game " + project + ",  Key: " + appkey);

        handler.setCallBack(new MyCrashCallBack() {
            @Override
            public void crashCallBack() {
                String[] files = PluginCrashHunter.NativeOnCrash();
                if (files == null || files.length <= 0)
                    return;
                String identify = AndroidCrashHandler.getInstance().getCrashIdentity();
                MyPostEntity entity = AndroidCrashHandler.getInstance().getNetworkUtils().getDefaultPostEntity();
                for (String filePath : files) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        entity.setFile(file, identify + "_" + file.getName() + ".other", "text/plain");
                    }
                }
            }
        });
        // Started last, so the params and callback are in place before any crash is handled.
        handler.startCrashHandle(activity);
    }

    @Override
    public void onBackPressed(Activity activity) {

    }

    /**
     * Sets the resource version the crash handler reports.
     */
    public void setGameVersion(String version) {
        AndroidCrashHandler.getInstance().setResVersion(version);
    }

    /**
     * 设置扩展参数
     *
     * @param key   key
     * @param value value
     */
    public void setParam(String key, String value) {
        AndroidCrashHandler.getInstance().getNetworkUtils().getDefaultPostEntity().setParam(key, value);
    }

    /**
     * 获取扩展参数
     *
     * @param key key
     * @return value
     */
    public String getParam(String key) {
        MyPostEntity entity = AndroidCrashHandler.getInstance().getNetworkUtils().getDefaultPostEntity();
        return (String) entity.getParams().get(key);
    }


    /**
     * 上报脚本错误
     *
     * @param identify 唯一标识
     * @param fileName 文件路径
     */
    public void postScriptError(String identify, String fileName) {
        MyNetworkUtils networkUtils = AndroidCrashHandler.getInstance().getNetworkUtils();
        // Each report gets its own entity built from the default one, and identify and the file
        // are then set on that entity.
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", identify);
        // The script file is attached as text/plain named "<identify>.script" and sent through
        // postScriptError rather than the generic post.
        entity.setFile(fileName, identify + ".script", "text/plain");
        networkUtils.postScriptError(entity);
    }

    /**
     * 上报其他错误
     *
     * @param identify 唯一标识
     * @param fileName 文件路径
     */
    public void postHunterMessage(String identify, String fileName) {
        MyNetworkUtils networkUtils = AndroidCrashHandler.getInstance().getNetworkUtils();
        MyPostEntity entity = new MyPostEntity(networkUtils.getDefaultPostEntity());
        entity.setParam("identify", identify);
        // Marked with error_type OTHER and named "<identify>.other", then sent through the generic
        // post.
        entity.setParam("error_type", "OTHER");
        entity.setFile(fileName, identify + ".other", "text/plain");
        networkUtils.post(entity);
    }

    /**
     * 获取 SDK 提供的设备信息
     *
     * @param key 键
     * @return 值
     */
    public String getDeviceInfo(String key) {
        Map<String, String> info = DeviceInfo.getInstance().getDeviceInfo();
        // Keys are compared with equals, so a null key or a key not in the map returns null.
        Iterator it = info.keySet().iterator();
        while (it.hasNext()) {
            if (it.next().equals(key)) {
                return info.get(key);
            }
        }
        return null;
    }


    /**
     * Implemented in native code; the crash callback calls it to get the paths of files to attach.
     */
    public static native String[] NativeOnCrash();

}
