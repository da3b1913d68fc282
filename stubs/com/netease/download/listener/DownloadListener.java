// Stand-in for the Netease downloader's callback interface.
package com.netease.download.listener;

import org.json.JSONObject;

public interface DownloadListener {
    void onProgress(JSONObject jsonObject);

    void onFinish(JSONObject jsonObject);
}
