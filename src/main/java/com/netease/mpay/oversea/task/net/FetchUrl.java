/*
 * Performs one blocking HTTP request with HttpURLConnection and returns the status and the whole
 * body, or throws a FetchUrlException whose code names the kind of failure. fetchUrl builds the
 * URL from the query and, for GET, the data pairs. It then sets timeouts and headers, writes the
 * POST body and rejects any non-2xx status. Network, SSL and I/O failures are mapped to the ERR_*
 * codes, and the connection is disconnected on every path out.
 */
package com.netease.mpay.oversea.task.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Plain HTTP(S) fetch: query always goes in the URL; datas is the urlencoded POST body, and for GET
 * it goes in the query too.
 */
public class FetchUrl {
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    /**
     * Failure codes carried by FetchUrlException; callers tell failure kinds apart by these
     * values.
     */
    public static final int ERR_BAD_URL = 1;
    public static final int ERR_UNKNOWN_HOST = 2;
    public static final int ERR_CONNECT = 3;
    public static final int ERR_TIMEOUT = 4;
    public static final int ERR_HTTP_STATUS = 5;
    public static final int ERR_NO_PEER_CERTIFICATE = 6;
    public static final int ERR_SSL = 7;
    public static final int ERR_CERTIFICATE_DATE = 8;
    public static final int ERR_IO = 9;

    public static class FetchUrlResponse {
        public int status;
        public byte[] content;

        FetchUrlResponse(int status, byte[] content) {
            this.status = status;
            this.content = content;
        }
    }

    public static class FetchUrlException extends Exception {
        private final int code;

        /**
         * The cause is null for a bad HTTP status; otherwise it is the exception that was mapped
         * to the code.
         */
        public FetchUrlException(int code, Throwable cause) {
            super("fetch failed: " + code, cause);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public static FetchUrlResponse fetchUrl(int method, String url, HashMap<String, String> headers, ArrayList<NameValuePair> query,
                                            ArrayList<NameValuePair> datas, int connMs, int sockMs) throws FetchUrlException {
        // The query pairs are copied into a new list, so adding the GET data leaves the caller's
        // list unchanged.
        ArrayList<NameValuePair> qs = new ArrayList<NameValuePair>();
        if (query != null) {
            qs.addAll(query);
        }
        if (method == METHOD_GET && datas != null) {
            qs.addAll(datas);
        }
        String queryString = NetUtils.encodeQs(qs);
        String fullUrl = queryString.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + queryString;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(fullUrl).openConnection();
            // connMs bounds the connect and sockMs bounds each read; with HttpURLConnection, 0
            // means no timeout.
            conn.setConnectTimeout(connMs);
            conn.setReadTimeout(sockMs);
            conn.setUseCaches(false);
            conn.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == METHOD_POST) {
                // For POST the data pairs always form the body, and null data encodes to an empty
                // body. Fixed-length streaming sends the length up front instead of buffering the
                // body.
                byte[] body = NetUtils.encodeQs(datas).getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // Any status outside 200..299, such as 404 or 500, fails with ERR_HTTP_STATUS, and no
            // body is read.
            if (status < 200 || status >= 300) {
                throw new FetchUrlException(ERR_HTTP_STATUS, null);
            }
            return new FetchUrlResponse(status, readAll(conn.getInputStream()));
        } catch (FetchUrlException e) {
            throw e;
        } catch (MalformedURLException | IllegalArgumentException e) {
            throw new FetchUrlException(ERR_BAD_URL, e);
        } catch (UnknownHostException e) {
            throw new FetchUrlException(ERR_UNKNOWN_HOST, e);
        } catch (SocketTimeoutException e) {
            throw new FetchUrlException(ERR_TIMEOUT, e);
        } catch (SSLPeerUnverifiedException e) {
            throw new FetchUrlException(ERR_NO_PEER_CERTIFICATE, e);
        } catch (SSLException e) {
            // An SSL failure whose cause chain holds an expired or not-yet-valid certificate gets
            // ERR_CERTIFICATE_DATE; any other SSL failure gets ERR_SSL.
            throw new FetchUrlException(isCertificateDateError(e) ? ERR_CERTIFICATE_DATE : ERR_SSL, e);
        } catch (java.net.ConnectException e) {
            throw new FetchUrlException(ERR_CONNECT, e);
        } catch (IOException e) {
            throw new FetchUrlException(ERR_IO, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static boolean isCertificateDateError(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof CertificateExpiredException || t instanceof CertificateNotYetValidException) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 4096-byte chunks until end of stream, and closes the stream even if a read
        // fails.
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
