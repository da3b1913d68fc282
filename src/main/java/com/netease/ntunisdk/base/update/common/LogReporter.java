/*
 * Queues update-step log records in the "unisdk_updatelog_info" preference store and posts them
 * later from a background thread. logStep builds a JSON record once per step/md5/url and passes it
 * to appendLog. appendLog stores the record under an index key and, if no send time is set, picks
 * a random time within the log interval and schedules a pickup. The handler created by init
 * delivers message 123 to LogMessageCallback, which calls executeTask; it either reschedules until
 * the stored time arrives or posts each pending record through sendLog. sendLog advances the sent
 * counter and clears the count and time once the whole batch is sent; init must run first, since
 * the other paths use its handler, random and file.
 */
package com.netease.ntunisdk.base.update.common;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UniPatch 日志上报
 */
public final class LogReporter {
    private static final String TAG = "LogReq";
    private static final String NTUNISDK_SP_UPDATE_LOG_INFO = "unisdk_updatelog_info";
    private static final String NTUNISDK_LOG_TIME_FILE = "unipatch_logtime";
    private static final String DEFAULT_CHECK_URL = "https://log-collector.example/event";

    private static Random random;
    private static Handler handler;
    private static final Handler.Callback callback = new LogMessageCallback();
    /**
     * Optional file in the app's external files dir whose text, parsed as an integer, replaces the
     * default log interval.
     */
    private static File logTimeFile;
    /**
     * Read once by appendLog and cached; zero means it has not been read yet.
     */
    private static int logInterval; //milliseconds

    /**
     * Stored "time" is an absolute send time in ms, and zero means nothing is pending; for
     * example, a time 30,000 ms ahead gives timeLeft 30000 and a new pickup after 30 s.
     */
    static void executeTask() throws Exception {
        long markTime = SpHelper.getLong(NTUNISDK_SP_UPDATE_LOG_INFO, "time");
        UniSdkUtils.d(TAG, "markTime in timer task = " + markTime);

        if (0 == markTime) {
            UniSdkUtils.d(TAG, "markTime=0");
            return;
        }
        UniSdkUtils.d(TAG, "markTime not 0");
        long timeLeft = markTime - System.currentTimeMillis();

        if (0 < timeLeft) {
            schedulePickup(timeLeft);
        } else {
            // 是时候发送日志了
            int index = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "loged_cnt", 0);
            int maxLen = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "log_cnt", 0);

            for (; index < maxLen; index++) {
                String data = SpHelper.getString(NTUNISDK_SP_UPDATE_LOG_INFO, index + "data", null);
                if (TextUtils.isEmpty(data)) {
                    continue;
                }
                //补充延迟时间
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    // timeLeft is zero or negative here, so time_offset is the whole seconds past
                    // the scheduled time, negated; -2500 ms gives -2.
                    jsonObject.put("time_offset", (timeLeft / 1000));
                    data = jsonObject.toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                boolean success = false;
                // Each record gets up to 5 attempts, and an exception counts as a failed attempt.
                // If a record still fails, the exception ends this run and the remaining records
                // stay stored.
                for (int i = 0; !success && i < 5; i++) {
                    try {
                        success = sendLog(data);
                    } catch (Exception ignored) {
                    }
                }
                if (!success) {
                    throw new Exception("send log failed!");
                }
            }
        }
    }

    /**
     * 初始化uniSDK日志上报。
     */
    public static void init(Context context) {
        SpHelper.init(context, NTUNISDK_SP_UPDATE_LOG_INFO);

        int usePatch = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "use_dex", 0);
        // When use_dex is 0 no handler is created, and logStep then queues nothing.
        if (0 == usePatch) {
            UniSdkUtils.w(TAG, "no dex deploy");
            return;
        }

        // A dedicated looper thread keeps the network calls in executeTask off the caller's
        // thread.
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper(), callback);
        random = new Random(System.currentTimeMillis());

        logTimeFile = new File(context.getExternalFilesDir(null), NTUNISDK_LOG_TIME_FILE);

        // The first check after 1 s picks up a send time left from an earlier run; schedulePickup
        // does nothing when none is stored.
        schedulePickup(1000);
    }

    /**
     * Committed at once; sendLog reads it again on every send.
     */
    public static void setCheckUrl(String url) {
        SpHelper.putString(NTUNISDK_SP_UPDATE_LOG_INFO, "check_url", url, true);
    }

    /**
     * Removing any pending 123 message first keeps at most one pickup queued. Relies on the
     * handler that init creates.
     */
    private static void schedulePickup(long delay) {
        long markTime = SpHelper.getLong(NTUNISDK_SP_UPDATE_LOG_INFO, "time");
        UniSdkUtils.d(TAG, "markTime in pickup = " + markTime);

        if (0 == markTime) {
            UniSdkUtils.d(TAG, "markTime=0");
            return;
        }
        handler.removeMessages(123);
        handler.sendEmptyMessageDelayed(123, delay);
    }

    /**
     * Synchronized on LogReporter.class, the same lock sendLog holds while updating counters. Only
     * the first record after a reset picks a time. With a 600,000 ms interval, nextInt gives
     * 0..599,999 and the increment gives a delay of 1..600,000 ms, stored as now plus that delay;
     * later records join the batch under the existing time.
     */
    private synchronized static void appendLog(String logData) {
        UniSdkUtils.d(TAG, "append: " + logData);

        long markTime = SpHelper.getLong(NTUNISDK_SP_UPDATE_LOG_INFO, "time");
        boolean needSchedule = false;
        if (0 == markTime) {
            needSchedule = true;
        }

        if (needSchedule) {
            if (logInterval == 0) {
                logInterval = readLogInterval();
            }
            markTime = logInterval;
            markTime = random.nextInt((int) markTime);
            ++markTime;
            SpHelper.putLong(NTUNISDK_SP_UPDATE_LOG_INFO, "time", markTime + System.currentTimeMillis(), true);
        }

        // Records are keyed "<index>data" with the index taken from "log_cnt"; the record is
        // staged and then committed together with the new count.
        int pos = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "log_cnt", 0);
        SpHelper.putString(NTUNISDK_SP_UPDATE_LOG_INFO, pos + "data", logData, false);
        SpHelper.putInt(NTUNISDK_SP_UPDATE_LOG_INFO, "log_cnt", pos + 1, true);

        if (needSchedule) {
            schedulePickup(markTime);
        }
    }

    /**
     * Posts one record as UTF-8 to the stored check_url, or the default when none is set. A
     * response JSON whose "suc" is 1 counts as success and any other value returns false. Network
     * and parse errors propagate to the retry loop in executeTask.
     */
    static boolean sendLog(String logData) throws Exception {
        String checkUrl = SpHelper.getString(NTUNISDK_SP_UPDATE_LOG_INFO, "check_url", DEFAULT_CHECK_URL);
        UniSdkUtils.d(TAG, "send< " + logData + " > TO " + checkUrl);

        //send pack
        URL url = new URL(checkUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // getOutputStream already opens the connection, so the later connect() call has no further
        // effect.
        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(logData);
        writer.flush();
        writer.close();
        os.close();

        //get response
        conn.connect();
        UniSdkUtils.i(TAG, "resp: " + conn.getResponseCode());
        InputStream is = conn.getInputStream();
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder resp = new StringBuilder();
        String line;

        while ((line = br.readLine()) != null) {
            resp.append(line)
                    .append("\n");
        }
        br.close();
        is.close();
        conn.disconnect();
        UniSdkUtils.i(TAG, "resp: " + resp.toString());

        JSONObject jobj = new JSONObject(resp.toString());
        boolean success = 1 == jobj.optInt("suc");

        if (success) {
            // Under appendLog's lock, so a log appended meanwhile is not reset away.
            synchronized (LogReporter.class) {
                int max = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "log_cnt", 0);
                int cur = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, "loged_cnt", 0);
                cur++;
                // With log_cnt 3 and loged_cnt 2, cur becomes 3, which is at least 3, so both
                // counters and the time reset to 0 and the next appendLog starts a new batch at
                // index 0.
                if (cur >= max) {
                    SpHelper.putInt(NTUNISDK_SP_UPDATE_LOG_INFO, "log_cnt", 0, false);
                    SpHelper.putLong(NTUNISDK_SP_UPDATE_LOG_INFO, "time", 0, false);
                    cur = 0;
                }
                SpHelper.putInt(NTUNISDK_SP_UPDATE_LOG_INFO, "loged_cnt", cur, true);
            }
        }
        return success;
    }

    /**
     * Does nothing unless init created the handler. The committed token key makes each
     * step/md5/url triple logged at most once in this store, even across runs. Fields come from
     * the caller's prefName store, and missing values fall back to empty strings or 0.
     */
    public static void logStep(String prefName, String step, String md5, String url) {
        if (null == handler) {
            return;
        }
        String appendToken = step + "_" + md5 + "_" + url;
        int ret = SpHelper.getInt(NTUNISDK_SP_UPDATE_LOG_INFO, appendToken, 0);
        if (0 != ret) {
            UniSdkUtils.w(TAG, appendToken + " log already append before");
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("platform", "ad");
            data.put("step", step);
            data.put("name", md5);
            data.put("download_url", url);
            data.put("game_id", SpHelper.getString(prefName, "game_id", ""));
            data.put("app_ver", SpHelper.getInt(prefName, "app_ver", 0));
            data.put("package_name", SpHelper.getString(prefName, "package_name", ""));
            data.put("udid", SpHelper.getString(prefName, "udid", ""));
            data.put("mac", SpHelper.getString(prefName, "mac", ""));
            data.put("sdk", SpHelper.getString(prefName, "sdk", ""));
            data.put("sdk_version", SpHelper.getString(prefName, "sdk_version", ""));
            data.put("channel", SpHelper.getString(prefName, "channel", ""));
            data.put("client_time_sec", (System.currentTimeMillis() / 1000));
            data.put("extras", SpHelper.getString(prefName, "extras", ""));
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "" + e);
        }
        appendLog(data.toString());
        SpHelper.putInt(NTUNISDK_SP_UPDATE_LOG_INFO, appendToken, 1, true);
    }

    /**
     * Defaults to 600,000 ms (10 minutes). File content that fails to read or parse, such as
     * digits followed by a newline, leaves the default in place.
     */
    private static int readLogInterval() {
        int ret = 1000 * 60 * 10;
        if(!logTimeFile.exists()) {
            return ret;
        }

        String fullPath = logTimeFile.getPath();
        //得有个初始设定
        try {
            String content = FileUtil.readFile(fullPath, "UTF-8");
            ret = Integer.parseInt(content);
        } catch (Exception e) {
            UniSdkUtils.w(TAG, "readExternalLogtime exception: " + e);
        }
        UniSdkUtils.d(TAG, "readExternalLogtime:" + ", path=" + fullPath + ", result=" + ret);
        return ret;
    }

}
