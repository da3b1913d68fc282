package com.netease.ntunisdk.base.update.patch;

import android.content.Context;

import com.netease.ntunisdk.base.update.common.LogReporter;
import com.netease.ntunisdk.base.update.common.SpHelper;
import com.netease.ntunisdk.base.update.common.UpdateCallback;
import com.netease.ntunisdk.base.update.common.UpdateHandler;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * 动态补丁入口：写入本地信息，启动日志上报，再在线程中校验已有补丁、检查并下载新补丁。
 */
public final class PatchHost {

    /**
     * localInfo holds the keys of "unisdk_dynamic_info" (game_id, channel, unibase_ver,
     * <chl>_unisdk_ver, app_ver, probability, patch_url ...); Integer values are stored as ints.
     * Its check_url, if any, is where the update log is posted. The callback gets the result of
     * validateDexFiles (10/11), then that of checkAndDownload (0/1).
     */
    public static void start(Context context, JSONObject localInfo, final File dexDir, UpdateCallback callback) {
        // Both stores are initialised before anything is put into either.
        SpHelper.init(context, "unisdk_dynamic_info");
        SpHelper.init(context, "unisdk_updatelog_info");
        Iterator<String> keys = localInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = localInfo.opt(key);
            if (value instanceof Integer) {
                // Integers are kept as ints for int reads. Anything else, booleans and nested
                // objects included, is stored as its String.valueOf text, and JSON null as "null".
                SpHelper.putInt("unisdk_dynamic_info", key, (Integer) value, true);
            } else {
                SpHelper.putString("unisdk_dynamic_info", key, String.valueOf(value), true);
            }
        }
        SpHelper.putInt("unisdk_updatelog_info", "use_dex", 1, true);
        // The check url is set before LogReporter.init runs.
        if (localInfo.has("check_url")) {
            LogReporter.setCheckUrl(localInfo.optString("check_url"));
        }
        LogReporter.init(context);

        final UpdateHandler handler = new UpdateHandler(callback);
        // The network and file work runs off the main thread. Validation's result is always sent
        // before the download's, and the handler hands both to the callback on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(DynamicPatcher.validateDexFiles());
                handler.sendEmptyMessage(DynamicPatcher.checkAndDownload(dexDir));
            }
        }, "UniPatch").start();
    }
}
