/*
 * Writes an HTTP response stream to a local file and reports success to NetUtil as a Boolean.
 * process hands the stream to saveStream, which copies it in 4 KB chunks. The constructor sets
 * resume to false and nothing here changes it, so only the plain overwrite branch runs. The resume
 * branch would instead continue from a byte offset and time kept in the "download_cont_info"
 * preference store, keyed by the file path.
 */
package com.netease.ntunisdk.base.update.common;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.json.JSONException;

/**
 * 下载并保存文件的流式数据处理
 * 以布尔类型返回是否保存成功，并支持断点续传模式。
 */
final class FileDownloadDealer implements NetUtil.InputStreamDealer {

    /**
     * Called by NetUtil with the response body; UpdateHttp.downloadFile casts the returned Boolean
     * and returns it.
     */
    @Override
    public final Object process(InputStream inputStream) throws Exception {
        return saveStream(inputStream);
    }

    private String filePath;
    private boolean resume;

    public FileDownloadDealer(String filePath) {
        this.filePath = filePath;
        //断点续传功能未启用
        this.resume = false;
    }

    /**
     * Returns false when opening or writing the file in the plain branch throws; an IOException
     * from the resume branch propagates to the caller instead.
     */
    private Boolean saveStream(InputStream input) throws IOException, JSONException {
        byte[] buffer = new byte[4 * 1024];
        boolean ret = true;

        if (resume) {
            //断点续传
            long lastUpdateTimeMs = SpHelper.getLong("download_cont_info", filePath + "time");
            long loadedSize = SpHelper.getLong("download_cont_info", filePath + "size");
            long currentTimeMs = System.currentTimeMillis();
            // Progress recorded more than 24 hours (86,400,000 ms) ago is dropped, so a record
            // saved 25 hours ago restarts writing at byte 0.
            if (1000 * 60 * 60 * 24 < (currentTimeMs - lastUpdateTimeMs)) {
                //超过1天认为过期
                loadedSize = 0;
            }

            //大文件续传
            RandomAccessFile randomAccessFile = new RandomAccessFile(filePath, "rwd");
            randomAccessFile.seek(loadedSize);

            int count;
            while ((count = input.read(buffer)) != -1) {
                randomAccessFile.write(buffer, 0, count);
                loadedSize += count;

                // The time is staged without a commit, and the size commit right after flushes
                // both, once per chunk.
                SpHelper.putLong("download_cont_info", filePath + "time", System.currentTimeMillis(), false);
                SpHelper.putLong("download_cont_info", filePath + "size", loadedSize, true);
                UniSdkUtils.d("CommonUpdater", "download " + filePath + ":" + loadedSize);
            }
            randomAccessFile.close();
            //全部读完清掉
            SpHelper.putLong("download_cont_info", filePath + "size", 0L, true);
        } else {
            //普通下载
            try (FileOutputStream outputStream = new FileOutputStream(filePath)) {
                long loadedSize = 0;
                int count;
                while ((count = input.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, count);
                    loadedSize += count;
                    UniSdkUtils.d("CommonUpdater", "download " + filePath + ":" + loadedSize);
                }
            } catch (FileNotFoundException e) {
                UniSdkUtils.w("CommonUpdater", "" + e);
                ret = false;
            } catch (IOException e) {
                UniSdkUtils.w("CommonUpdater", "" + e);
                ret = false;
            }
        }
        return ret;
    }
}
