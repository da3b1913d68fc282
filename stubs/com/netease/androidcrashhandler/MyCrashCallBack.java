// Stand-in for the crash-hunter SDK's crash callback.
package com.netease.androidcrashhandler;

public interface MyCrashCallBack {
    void crashCallBack();
}
