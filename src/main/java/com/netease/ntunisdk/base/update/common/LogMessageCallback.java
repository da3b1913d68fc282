/*
 * Runs on LogReporter's handler thread. Message 123, the code that schedulePickup posts, triggers
 * LogReporter.executeTask, and any failure from that call is logged rather than thrown.
 */
package com.netease.ntunisdk.base.update.common;

import android.os.Handler;
import android.os.Message;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * 日志上报调度任务
 */
final class LogMessageCallback implements Handler.Callback {

    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 123) {
            try {
                LogReporter.executeTask();
            } catch (Exception e) {
                e.printStackTrace();
                UniSdkUtils.e("LogReq", "executeTask failed!");
            }
        }
        // Returns true for every message, so Handler's own handleMessage is never reached, even
        // for other codes.
        return true;
    }

}
