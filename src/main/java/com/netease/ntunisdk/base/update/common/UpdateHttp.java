/*
 * Thin wrappers that issue GET requests through NetUtil and let a dealer turn the body into the
 * result. JsonResponseDealer yields the parsed JSONObject, and FileDownloadDealer writes the body
 * to localFile and yields a Boolean.
 */
package com.netease.ntunisdk.base.update.common;

import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.IOException;

import org.json.JSONObject;

/**
 * HTTP连接工具类
 */
public final class UpdateHttp {

    public static JSONObject getJsonResponse(String url) throws IOException {
        return (JSONObject)NetUtil.doHttpReq(url, null,
                "GET", null, new JsonResponseDealer());
    }

    public static boolean downloadFile(String url, String localFile) throws IOException {
        return (Boolean)NetUtil.doHttpReq(url, null,
                "GET", null, new FileDownloadDealer(localFile));
    }
}
