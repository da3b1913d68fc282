// Stand-in for the Netease downloader behind SdkMgr.getDLInst(): each request finishes at once.
package com.netease.download;

import android.content.Context;

import com.netease.download.listener.DownloadListener;

import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
    private DownloadListener callback;

    public void setContext(Context context) {
    }

    public void setDownloadCallback(DownloadListener callback) {
        this.callback = callback;
    }

    public void extendFunc(String json) {
        if (callback == null) {
            return;
        }
        try {
            callback.onFinish(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
