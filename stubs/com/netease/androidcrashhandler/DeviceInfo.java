// Stand-in for the crash-hunter SDK's device information.
package com.netease.androidcrashhandler;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfo {
    private static final DeviceInfo instance = new DeviceInfo();
    private final Map<String, String> info = new HashMap<>();

    private DeviceInfo() {
        info.put("brand", Build.BRAND);
        info.put("model", Build.MODEL);
        info.put("os_version", Build.VERSION.RELEASE);
    }

    public static DeviceInfo getInstance() {
        return instance;
    }

    public Map<String, String> getDeviceInfo() {
        return info;
    }
}
