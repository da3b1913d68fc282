/*
 * Blocking HTTP helpers over HttpURLConnection. doHttpReq opens the connection, checks the status
 * and hands the body stream to an InputStreamDealer, turning every failure into an IOException.
 * doGet supplies a dealer that collects the body as UTF-8 text and maps any failure to "".
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class NetUtil {
    private static final String TAG = "UniSDK NetUtil";
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    /**
     * Turns the open response stream into the result; a null result counts as failure.
     */
    public interface InputStreamDealer {
        Object process(InputStream inputStream) throws Exception;
    }

    /** The body of a GET, or "" on any error. */
    public static String doGet(String url) {
        try {
            // With null params no body is sent; the cast holds because this dealer returns a
            // String.
            return (String) doHttpReq(url, null, "GET", null, new InputStreamDealer() {
                @Override
                public Object process(InputStream in) throws Exception {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    return out.toString("UTF-8");
                }
            });
        } catch (IOException e) {
            UniSdkUtils.w(TAG, "doGet " + url + ": " + e);
            return "";
        }
    }

    /**
     * Sends the request (params as a form body) and hands the response body to the dealer. Any
     * failure, a status other than 2xx included, comes out as an IOException.
     */
    public static Object doHttpReq(String url, Map<String, String> params, String method,
                                   Map<String, String> headers, InputStreamDealer dealer) throws IOException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // Any non-null map, an empty one too, turns on output and sends the pairs unsorted and
            // URL-encoded, so {name: "a b"} becomes name=a+b.
            if (params != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(StrUtil.createLinkString(params, false, true).getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            // Integer division keeps only 2xx: 200 and 204 pass, 304 and 404 throw, and -1 for a
            // reply that is not valid HTTP gives 0 and throws too.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            try {
                Object result = dealer.process(in);
                if (result == null) {
                    throw new IOException("no result");
                }
                return result;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
