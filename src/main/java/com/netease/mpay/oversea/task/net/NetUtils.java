package com.netease.mpay.oversea.task.net;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class NetUtils {
    // Largest difference between the server's Date header and the local clock that still counts as correct
    private static final long MAX_CLOCK_SKEW_MILLIS = 10 * 60 * 1000;

    /**
     * Encodes the pairs as "a=1&b=2" (UTF-8); null values are sent empty. Null or empty input gives "".
     */
    public static String encodeQs(ArrayList<NameValuePair> datas) {
        StringBuilder builder = new StringBuilder();
        if (datas == null) {
            return "";
        }
        try {
            for (NameValuePair pair : datas) {
                // A null pair or one without a name is dropped entirely and leaves no '&' behind.
                if (pair == null || pair.getName() == null) {
                    continue;
                }
                // The separator goes in only once a pair is written, so dropped pairs leave no
                // leading or doubled '&'.
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=");
                // A null value still writes "name=", so the key reaches the server.
                builder.append(pair.getValue() == null ? "" : URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        return builder.toString();
    }

    /**
     * Compares the Date header of NetConsts.GET_NETWORK_TIME_URL with the local clock. When the
     * network time cannot be had, the local clock is taken as correct.
     */
    public static Boolean isLocalDateCorrectAtRequest() {
        HttpURLConnection conn = null;
        try {
            // Read at every call, so the URL set by the latest init applies.
            conn = (HttpURLConnection) new URL(NetConsts.GET_NETWORK_TIME_URL).openConnection();
            conn.setConnectTimeout(NetConsts.NETWORK_CONNECTION_TIMEOUT);
            conn.setReadTimeout(NetConsts.NETWORK_SOCKET_TIMEOUT);
            // A cached response could carry an old Date header, which would skew the comparison.
            conn.setUseCaches(false);
            // getDate connects on its own and gives 0 when the response has no Date header.
            long serverTime = conn.getDate();
            if (serverTime <= 0) {
                return true;
            }
            // The check is symmetric: a clock 9 minutes fast or slow passes, and one 10 minutes
            // off fails.
            return Math.abs(System.currentTimeMillis() - serverTime) < MAX_CLOCK_SKEW_MILLIS;
        } catch (IOException | RuntimeException e) {
            // A failed request counts as a correct clock, the same as a missing Date header.
            return true;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
