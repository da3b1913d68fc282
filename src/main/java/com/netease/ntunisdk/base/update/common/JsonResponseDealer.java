/*
 * Reads a whole response stream as text, line by line, and parses it into the JSONObject that
 * NetUtil hands back to UpdateHttp.getJsonResponse.
 */
package com.netease.ntunisdk.base.update.common;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json数据返回处理策略
 * 得到返回结果之后，进行进一步解析，以Object数据类型返回
 */
final class JsonResponseDealer implements NetUtil.InputStreamDealer {

    @Override
    public final Object process(InputStream inputStream) throws Exception {
        return parseJson(inputStream);
    }

    private static JSONObject parseJson(InputStream inputStream) throws IOException, JSONException {
        String jsonString = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder buffer = new StringBuilder();
            String line;
            // readLine strips line endings, so "\n" is appended to keep lines apart; the trailing
            // newline is whitespace the JSON parser skips.
            while ((line = reader.readLine()) != null) {
                buffer.append(line)
                        .append("\n");
            }
            reader.close();
            jsonString = buffer.toString();
        } catch (IOException e) {
            UniSdkUtils.w("CommonUpdater", "" + e);
        }
        return new JSONObject(jsonString);
    }
}
