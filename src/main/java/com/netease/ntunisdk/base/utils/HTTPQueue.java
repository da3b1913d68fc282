/*
 * Keeps a named, persisted first-in first-out queue of HTTP requests and sends them from one
 * background thread. Callers build QueueItems through post, get or addItem. addItem stores each
 * item's JSON in SharedPreferences under item_<id> and wakes the sender, which takes the head item
 * and runs HTTPDo for it, either on its own thread or through an AsyncTask. The result reaches the
 * item's callback, or the queue's default callback, on the main thread. The callback's boolean
 * decides whether handleResponse deletes the stored item or appends its id to the comma-separated
 * resend list, which checkResend reloads on init and on onNetworkConnected. init must run before
 * anything is sent, and close stops the sender and records the ids still queued.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;

public class HTTPQueue {
    // Constant
    public static final String METHOD_POST = "POST";
    public static final String METHOD_GET = "GET";
    /**
     * Defaults only; each QueueItem replaces both with the UNISDK_JF_TIMEOUT property when SdkMgr
     * has an instance.
     */
    public static final int CONNECTION_TIMEOUT = 15000; // ms
    public static final int SO_TIMEOUT = 15000; // ms
    /**
     * Starting leftRetry of each item. With 20, an item whose callback keeps asking for a resend
     * is sent 21 times: failures at 20 down to 1 are saved, and the failure at 0 gives up.
     */
    private static final int MAX_RETRY = 20; // retry time
    /**
     * Items offered while the queue already holds this many are dropped without being stored.
     */
    private static final int CAPACITY = 200; // limit queue size
    /**
     * Value is a comma-separated list of item ids waiting to be reloaded by checkResend.
     */
    private static final String KEY_QUEUE_RESEND = "resend";
    /**
     * item_<id> holds that item's marshalled JSON.
     */
    private static final String KEY_QUEUE_ITEM_PREFIX = "item_";

    /**
     * Static and reassigned by every constructor, so all queues log under the name of the queue
     * built last.
     */
    private static String TAG = "HTTPQ_";
    /**
     * Guarded by s_lock; close clears the whole map, so the next getInstance for any name builds a
     * new queue.
     */
    private static Map<String, HTTPQueue> s_instances = new TreeMap<>();
    private static ReentrantLock s_lock = new ReentrantLock();

    private int m_capacity = CAPACITY;
    /**
     * Guarded by m_lock; index 0 is the next item to send.
     */
    private List<QueueItem> m_queue = new ArrayList<>();
    private ReentrantLock m_lock = new ReentrantLock();
    /**
     * Created by init and null before it; the sender awaits it and addItem signals it.
     */
    private Condition m_notEmpty;
    /**
     * Set only by close and never reset, so a closed queue ignores addItem and its sender thread
     * ends.
     */
    private boolean m_bClosed = false;
    private Context m_context;
    private String m_name;
    /**
     * Used when an item has no callback of its own.
     */
    private HTTPCallback m_callback;

    /**
     * Returns the same queue for a name until close empties the registry; queues made here always
     * get CAPACITY.
     */
    public static HTTPQueue getInstance(String name) {
        s_lock.lock();
        HTTPQueue q = null;
        if (s_instances.containsKey(name)) {
            q = s_instances.get(name);
        }
        if (q == null) {
            q = new HTTPQueue(name, CAPACITY);
            s_instances.put(name, q);
        }
        s_lock.unlock();
        return q;
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    /**
     * One request plus its persisted state: method, url, headers, body, timeouts and retry count.
     * The callback and response are kept in memory only.
     */
    public static class QueueItem {
        private static final String TAG = "UniSDK_QueueItem";
        /**
         * Shared by all items and changed only inside the class lock, so two items made in the
         * same millisecond still get different ids.
         */
        private static int s_index = 0;

        /**
         * True makes HTTPDo run on the sender thread, so later items wait for it; false hands the
         * request to an AsyncTask.
         */
        public Boolean bSync = true;
        public String method = ""; // HTTPQueue.METHOD_POST, HTTPQueue.METHOD_GET
        public String url = ""; // url address
        private Map<String, String> headers = new TreeMap<>(); // HTTP Headers like "User-Agent","Host"
        private String bodyStr = ""; // POST body, be used if not empty
        private Map<String, String> bodyPairs = new TreeMap<>(); // POST body, key-value pair
        public String keyRSA = ""; // for rsa encrypto
        /**
         * Not marshalled, so an item reloaded by checkResend always reports to the queue's default
         * callback.
         */
        public HTTPCallback callback; // callback when http post done

        /**
         * Stays empty when the request fails, because HTTPDo returns "" on any exception.
         */
        public String strResp = "";  // response from http server
        public String transParam = "";
        public int connectionTimeout = CONNECTION_TIMEOUT; // timeout
        public int soTimeout = SO_TIMEOUT;
        public String id = "";
        public int leftRetry = MAX_RETRY;

        private QueueItem() {
            synchronized (QueueItem.class) {
                // After 9999 the increment gives 10000, which resets the counter to 1, so the
                // suffix stays between 1 and 9999.
                if (++s_index >= 10000) {
                    s_index = 1;
                }
                id = System.currentTimeMillis() + "_" + String.format("%d", s_index);
            }
            // Both timeouts read the same property.
            if (SdkMgr.getInst() != null) {
                connectionTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", CONNECTION_TIMEOUT);
                soTimeout = SdkMgr.getInst().getPropInt("UNISDK_JF_TIMEOUT", SO_TIMEOUT);
            }
        }

        /**
         * Merges into the existing headers, with later values replacing earlier ones. post calls
         * this after setBody, so a caller entry keyed exactly "Content-type" overrides the
         * default; TreeMap keys are case-sensitive, so "Content-Type" would become a second entry.
         */
        public void setHeaders(Map<String, String> headers) {
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    this.headers.put(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Keeps the caller's map object itself; a null map leaves bodyPairs null, which marshal
         * and HTTPDo both check for.
         */
        public void setBody(Map<String, String> body) {
            bodyPairs = body;
            this.headers.put("Content-type", "application/x-www-form-urlencoded");
        }

        /**
         * In HTTPDo a non-empty bodyStr is sent instead of bodyPairs.
         */
        public void setBody(String body) {
            bodyStr = body;
            this.headers.put("Content-type", "application/json");
        }

        @Override
        public String toString() {
            String logStr = "";
            logStr += String.format("id=%s\n", id);
            logStr += String.format("bSync=%s\n", bSync);
            logStr += String.format("method=%s\n", method);
            logStr += String.format("url=%s\n", url);
            logStr += String.format("headers=%s\n", headers);
            logStr += String.format("bodyStr=%s\n", bodyStr);
            logStr += String.format("bodyPairs=%s\n", bodyPairs);
            logStr += String.format("keyRSA=%s\n", keyRSA);
            logStr += String.format("transParam=%s\n", transParam);
            logStr += String.format("connectionTimeout=%s\n", connectionTimeout);
            logStr += String.format("soTimeout=%s\n", soTimeout);
            logStr += String.format("leftRetry=%s\n", leftRetry);
            return logStr;
        }

        /**
         * headers and bodyPairs are written only when non-empty, so unmarshal keeps its defaults
         * for missing keys.
         */
        public String marshal() throws JSONException {
            Map<String, Object> mapSub = new TreeMap<>();
            mapSub.put("id", id);
            mapSub.put("bSync", bSync);
            mapSub.put("method", method);
            mapSub.put("url", url);
            mapSub.put("bodyStr", bodyStr);
            mapSub.put("keyRSA", keyRSA);
            mapSub.put("transParam", transParam);
            mapSub.put("connectionTimeout", connectionTimeout);
            mapSub.put("soTimeout", soTimeout);
            mapSub.put("leftRetry", leftRetry);
            if (headers != null && headers.size() > 0) {
                mapSub.put("headers", headers);
            }
            if (bodyPairs != null && bodyPairs.size() > 0) {
                mapSub.put("bodyPairs", bodyPairs);
            }
            return StrUtil.mapToJson(mapSub).toString();
        }

        /**
         * Only keys present in the JSON overwrite fields. A value of the wrong type throws
         * ClassCastException, which checkResend catches and prints before skipping the item.
         */
        public void unmarshal(String strJson) throws JSONException {
            Map<String, Object> map = StrUtil.jsonToMapSet(strJson);
            UniSdkUtils.d(TAG, "unmarshal strJson=" + strJson);
            UniSdkUtils.d(TAG, "unmarshal map=" + map);
            // The stored id replaces the one just generated, so the reloaded item keeps using its
            // original item_<id> key.
            if (map.containsKey("id")) {
                id = (String) map.get("id");
            }
            if (map.containsKey("bSync")) {
                bSync = (Boolean) map.get("bSync");
            }
            if (map.containsKey("method")) {
                method = (String) map.get("method");
            }
            if (map.containsKey("url")) {
                url = (String) map.get("url");
            }
            if (map.containsKey("bodyStr")) {
                bodyStr = (String) map.get("bodyStr");
            }
            if (map.containsKey("keyRSA")) {
                keyRSA = (String) map.get("keyRSA");
            }
            if (map.containsKey("transParam")) {
                transParam = (String) map.get("transParam");
            }
            if (map.containsKey("connectionTimeout")) {
                connectionTimeout = (Integer) map.get("connectionTimeout");
            }
            if (map.containsKey("soTimeout")) {
                soTimeout = (Integer) map.get("soTimeout");
            }
            if (map.containsKey("leftRetry")) {
                leftRetry = (Integer) map.get("leftRetry");
            }
            if (map.containsKey("headers")) {
                headers = (TreeMap<String, String>) map.get("headers");
            }
            if (map.containsKey("bodyPairs")) {
                bodyPairs = (TreeMap<String, String>) map.get("bodyPairs");
            }
        }
    }

    /**
     * A capacity of zero or less keeps the default CAPACITY.
     */
    public HTTPQueue(String name, int capacity) {
        TAG = "HTTPQ_" + name;
        m_name = name;
        if (capacity > 0) {
            m_capacity = capacity;
        }
    }

    /**
     * Only the first call stores the callback, creates the condition and starts the sender; the
     * condition must exist before that thread awaits it and before addItem signals it.
     */
    public void init(Context context, HTTPCallback callback) {
        UniSdkUtils.i(TAG, "init, ctx=" + context);
        if (m_context != null) {
            m_context = context; // already initialized: only refresh the context
            UniSdkUtils.w(TAG, "set context again");
            return;
        }
        m_context = context;
        m_callback = callback;
        m_notEmpty = m_lock.newCondition();
        new Thread(new Runnable() {
            @Override
            public void run() {
                send();
            }

        }, "UniSDKBase").start();
        // Runs after the sender has started, so reloaded items are picked up at once.
        checkResend();
    }

    /**
     * Sets the flag and wakes the sender under the lock, then moves every queued id into the
     * resend list. Their JSON is already stored by addItem, so only the ids need recording. Items
     * already taken by the sender still finish.
     */
    public void close() {
        UniSdkUtils.i(TAG, "close");
        m_lock.lock();
        if (m_bClosed) {
            m_lock.unlock();
            return;
        }
        m_bClosed = true;
        // Wakes the sender thread if it waits on the empty queue, so it sees the flag and ends.
        if (m_notEmpty != null) {
            m_notEmpty.signalAll();
        }
        m_lock.unlock();

        String unsent = "";
        m_lock.lock();
        for (QueueItem item : m_queue) {
            if (!TextUtils.isEmpty(unsent)) {
                unsent += ",";
            }
            unsent += item.id;
        }
        m_queue.clear();
        m_lock.unlock();
        s_lock.lock();
        // Clears every name's entry, not only this queue's.
        s_instances.clear();
        s_lock.unlock();

        // 保存未发送完的消息
        if (!TextUtils.isEmpty(unsent) && m_context != null) {
            // Appends to any existing list, e.g. "a,b" plus unsent "c" gives "a,b,c".
            String resend = getSharedPref().getString(KEY_QUEUE_RESEND, "");
            if (!TextUtils.isEmpty(resend)) {
                resend += ",";
            }
            resend += unsent;
            getSharedPref().edit().putString(KEY_QUEUE_RESEND, resend).commit();
        }
    }

    /**
     * Not guarded by m_lock; a value of zero or less makes addItem accept nothing, while items
     * already queued stay.
     */
    public void setCapacity(int capacity) {
        m_capacity = capacity;
    }

    public void onNetworkConnected() {
        UniSdkUtils.i(TAG, "onNetworkConnected");
        checkResend();
    }

    /**
     * Empties the stored resend list before reloading it; addItem does not add ids back, so an
     * item returns to the list only through handleResponse or close.
     */
    public void checkResend() {
        UniSdkUtils.i(TAG, "checkResend");
        if (m_context == null) {
            return;
        }

        String resend = getSharedPref().getString(KEY_QUEUE_RESEND, "");
        getSharedPref().edit().putString(KEY_QUEUE_RESEND, "").commit(); // clean
        // An empty list splits into one empty id, whose item_ lookup finds nothing unless that key
        // exists. An id listed twice is enqueued twice.
        String[] items = resend.split(",");
        for (String id : items) {
            String strJson = getSharedPref().getString(KEY_QUEUE_ITEM_PREFIX + id, "");
            if (!TextUtils.isEmpty(strJson)) {
                QueueItem resendItem = NewQueueItem();
                try {
                    resendItem.unmarshal(strJson);
                    // addItem rewrites the item's JSON under the same key. If the queue is full
                    // the item is dropped, but its stored JSON remains.
                    addItem(resendItem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * One preferences file per queue name, holding both the resend list and the item records.
     */
    private SharedPreferences getSharedPref() {
        return m_context.getSharedPreferences("HTTPQ_" + m_name, Context.MODE_PRIVATE);
    }

    public void post(String url, String bodyStr, Boolean bSync, Map<String, String> headers) {
        UniSdkUtils.i(TAG, String.format("post, url=%s, bodyStr=%s", url, bodyStr));
        QueueItem queueItem = HTTPQueue.NewQueueItem();
        queueItem.method = METHOD_POST;
        queueItem.url = url;
        queueItem.setBody(bodyStr);
        queueItem.bSync = bSync;
        queueItem.setHeaders(headers);
        addItem(queueItem);
    }

    public void post(String url, Map<String, String> bodyPairs, Boolean bSync, Map<String, String> headers) {
        UniSdkUtils.i(TAG, String.format("post, url=%s, bodyPairs=%s", url, bodyPairs));
        QueueItem queueItem = HTTPQueue.NewQueueItem();
        queueItem.method = METHOD_POST;
        queueItem.url = url;
        queueItem.setBody(bodyPairs);
        queueItem.bSync = bSync;
        queueItem.setHeaders(headers);
        addItem(queueItem);
    }

    public void get(String url, Boolean bSync, Map<String, String> headers) {
        UniSdkUtils.i(TAG, "get, url=" + url);
        QueueItem queueItem = HTTPQueue.NewQueueItem();
        queueItem.method = METHOD_GET;
        queueItem.url = url;
        queueItem.bSync = bSync;
        queueItem.setHeaders(headers);
        addItem(queueItem);
    }

    public void get(String url, Map<String, String> params, Boolean bSync, Map<String, String> headers) {
        UniSdkUtils.i(TAG, String.format("get, url=%s, params=%s", url, params));
        QueueItem queueItem = HTTPQueue.NewQueueItem();
        queueItem.method = METHOD_GET;
        queueItem.url = url;
        if (!url.endsWith("?")) {
            queueItem.url += "?";
        }
        queueItem.url += StrUtil.createLinkString(params, true, true);
        queueItem.bSync = bSync;
        queueItem.setHeaders(headers);
        addItem(queueItem);
    }

    /**
     * Returns without effect once closed. Needs init first: until then m_context is null, so
     * nothing is stored, and m_notEmpty is null.
     */
    public void addItem(QueueItem item) {
        UniSdkUtils.i(TAG, "addItem, item=" + item);
        m_lock.lock();
        if (m_bClosed) {
            m_lock.unlock();
            return;
        }

        try {
            // The check and the add happen under one lock hold, so the size cannot pass m_capacity
            // through concurrent adds.
            if (m_queue.size() < m_capacity) {
                // The item is stored before it enters the queue, so close and handleResponse only
                // need to record its id for a later reload.
                String strJson = item.marshal();
                if (!TextUtils.isEmpty(strJson) && m_context != null) {
                    getSharedPref().edit().putString(KEY_QUEUE_ITEM_PREFIX + item.id, strJson).commit();
                }
                m_queue.add(item);
                m_notEmpty.signal(); // enqueue, signal threads those trying to take from a empty queue
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_lock.unlock();
        }
    }

    /**
     * Runs on the thread started by init. Each pass takes one item under m_lock and then sends it
     * with the lock released.
     */
    private void send() {
        while (true) {
            // check closed
            m_lock.lock();
            if (m_bClosed) {
                m_lock.unlock();
                break;
            }

            try{
                while (true) {
                    // try to get the queue head out
                    if (!m_queue.isEmpty()) {
                        QueueItem queueItem = m_queue.get(0);
                        // Removed while the lock is still held, then the lock is released before
                        // any network work so addItem is never blocked by a slow request.
                        m_queue.remove(0);
                        m_lock.unlock();
                        if (queueItem.bSync) {
                            // Runs on this thread, so no later item is taken until this request
                            // ends; the callback is then posted to the main looper.
                            queueItem.strResp = HTTPDo(queueItem);
                            if (m_context != null) {
                                // UI显示必须在UI线程中
                                new Handler(Looper.getMainLooper()).post(new HandleResponseTask(queueItem));
                            }
                        } else {
                            // Async items leave the queue at once, so several can be in flight and
                            // can finish out of order.
                            new SendTask(queueItem).execute();
                        }
                        // Returns to the outer loop, which locks again and checks the closed flag
                        // before taking the next item.
                        break;
                    }

                    // the queue is still empty
                    if (m_bClosed) {
                        // shut down this thread if the queue is already closed
                        return;
                    }

                    // wait until an enqueue operation happens
                    m_notEmpty.await();
                }
            } catch (Exception e) {
                // For example, an InterruptedException from await is printed here, and the outer
                // loop then locks again and carries on.
                e.printStackTrace();
            } finally {
                // After a dequeue the lock is already released, and unlocking a lock not held
                // throws IllegalMonitorStateException; the closed-queue return reaches here still
                // holding it.
                if (m_lock.isHeldByCurrentThread()) {
                    m_lock.unlock();
                }
            }
        }
    }

    /**
     * Sends one request and returns the body as UTF-8 text, or "" when anything throws.
     */
    private String HTTPDo(QueueItem queueItem) {
        UniSdkUtils.i(TAG, "HTTPDo");
        HttpURLConnection urlConn = null;
        String strResp = "";
        try {
            URL url = new URL(queueItem.url);
            // The check is case-sensitive and ignores leading spaces.
            if (queueItem.url.trim().startsWith("https")) { // 支持https
                urlConn = (HttpsURLConnection) url.openConnection();
            } else {
                urlConn = (HttpURLConnection) url.openConnection();
            }

            urlConn.setReadTimeout(queueItem.soTimeout);
            urlConn.setConnectTimeout(queueItem.connectionTimeout);

            // Compared case-insensitively; any method other than POST is sent as GET.
            if (METHOD_POST.equalsIgnoreCase(queueItem.method)) {
                urlConn.setRequestMethod("POST");
                urlConn.setDoOutput(true);
            } else {
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
            }
            if (queueItem.headers != null && !queueItem.headers.isEmpty()) {
                for (Map.Entry<String, String> entry : queueItem.headers.entrySet()) {
                    urlConn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (METHOD_POST.equalsIgnoreCase(queueItem.method)) {
                // bodyStr wins over bodyPairs and is never RSA-encrypted; a POST with neither
                // sends no body.
                if (!TextUtils.isEmpty(queueItem.bodyStr)) {
                    OutputStream out = urlConn.getOutputStream();
                    out.write(queueItem.bodyStr.getBytes("UTF-8"));
                    out.flush();
                    out.close();
                } else if (queueItem.bodyPairs != null && queueItem.bodyPairs.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    // The pairs are joined in the map's iteration order, which is sorted by key
                    // for the default TreeMap. URLEncoder turns a space into "+", so {a:"x y",
                    // b:""} becomes "a=x+y&b=".
                    for (Map.Entry<String, String> entry : queueItem.bodyPairs.entrySet()) {
                        if (sb.length() > 0) {
                            sb.append("&");
                        }
                        sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                        sb.append("=");
                        if (!TextUtils.isEmpty(entry.getValue())) {
                            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                    }
                    String content = sb.toString();
                    // Only the form-encoded body is encrypted, and the Encryption header is set
                    // before the output stream is opened.
                    if (!TextUtils.isEmpty(queueItem.keyRSA)) {
                        content = Crypto.rsaEncrypt(content.getBytes("UTF-8"), queueItem.keyRSA);
                        urlConn.setRequestProperty("Encryption", "rsa");
                    }
                    OutputStream out = urlConn.getOutputStream();
                    out.write(content.getBytes("UTF-8"));
                    out.flush();
                    out.close();
                }
            }

            int code = urlConn.getResponseCode();
            UniSdkUtils.d(TAG, "httRequst code:" + code);
            // HttpURLConnection throws here for statuses of 400 and above, so error responses come
            // back as "".
            InputStream is = urlConn.getInputStream();
            if (null != is) {
                strResp = readHttpResponse(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "httPost exception:" + e.getMessage());
        } finally {
            if (null != urlConn) {
                urlConn.disconnect();
            }
        }
        UniSdkUtils.d(TAG, String.format("HTTPDo, strResp=%s, item=%s", strResp, queueItem));
        return strResp;
    }

    /**
     * Collects every chunk before decoding once, so a multi-byte UTF-8 character that spans two
     * 2048-byte reads stays whole. On IOException the result is "".
     */
    private static String readHttpResponse(final InputStream is) {
        String strResult = "";
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[2048];
            int len;
            while ((len = is.read(b, 0, b.length)) != -1) {
                baos.write(b, 0, len);
            }
            baos.flush();
            strResult = baos.toString("UTF-8");
            is.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "readHttpResponse exception:" + e.getMessage());
        }
        return strResult;
    }

    /**
     * Called on the main thread after the callback. bResend true with retries left saves the item
     * for the next checkResend instead of queuing it now; any other case deletes its stored JSON.
     */
    private void handleResponse(QueueItem queueItem, boolean bResend) {
        if (bResend) {
            UniSdkUtils.e(TAG, String.format("handleResponse, id=%s, bResend=%s", queueItem.id, bResend));
        } else {
            UniSdkUtils.i(TAG, String.format("handleResponse, id=%s, bResend=%s", queueItem.id, bResend));
        }

        String strJson;
        // leftRetry is decreased before marshalling, so the stored copy carries the reduced count.
        if (bResend && queueItem.leftRetry > 0) { // 失败重发
            queueItem.leftRetry--;
            try {
                strJson = queueItem.marshal();
                UniSdkUtils.d(TAG, "item to resend:" + strJson);
            } catch (Exception ex) {
                ex.printStackTrace();
                strJson = "";
            }
            if (m_context != null) {
                if (!TextUtils.isEmpty(strJson)) {
                    getSharedPref().edit().putString(KEY_QUEUE_ITEM_PREFIX + queueItem.id, strJson).commit();
                    String resend = getSharedPref().getString(KEY_QUEUE_RESEND, "");
                    if (!TextUtils.isEmpty(resend)) {
                        resend += ",";
                    }
                    resend += queueItem.id;
                    getSharedPref().edit().putString(KEY_QUEUE_RESEND, resend).commit();
                } else {
                    // Marshalling failed, so the record is deleted rather than leaving a stale
                    // copy that could be reloaded.
                    getSharedPref().edit().remove(KEY_QUEUE_ITEM_PREFIX + queueItem.id).commit(); // 以防万一，删除之前的重发记录。
                }
            }
            return; // 不处理失败结果
        }
        // bResend with leftRetry at zero falls through to the same deletion as a success.
        if (bResend && queueItem.leftRetry <= 0) { // 超过失败次数
            UniSdkUtils.e(TAG, "reach max retry limit, give up");
        }
        if (m_context != null) {
            getSharedPref().edit().remove(KEY_QUEUE_ITEM_PREFIX + queueItem.id).commit();
        }
    }

    /**
     * Sends one async item off the sender thread.
     */
    private class SendTask extends AsyncTask<Void, Void, String> {
        private QueueItem m_item;

        public SendTask(QueueItem item) {
            m_item = item;
        }

        @Override
        protected String doInBackground(Void... params) {
            return HTTPDo(m_item);
        }

        /**
         * AsyncTask runs this on the main thread, matching where HandleResponseTask delivers sync
         * results.
         */
        @Override
        protected void onPostExecute(String strResp) {
            boolean bResend = false;
            HTTPCallback callback = m_item.callback;
            if (callback == null) {
                callback = m_callback;
            }
            if (callback != null) {
                bResend = callback.processResult(strResp, m_item.transParam);
            }
            // handle
            handleResponse(m_item, bResend);
        }
    };

    /**
     * Posted to the main looper by the sender after a sync request.
     */
    private class HandleResponseTask implements Runnable {
        private QueueItem m_item;

        public HandleResponseTask(QueueItem item) {
            m_item = item;
        }

        @Override
        public void run() {
            // callback
            UniSdkUtils.d(TAG, "processResult sync");
            // With no callback at all, the item counts as done and its stored record is deleted.
            boolean bResend = false;
            HTTPCallback callback = m_item.callback;
            if (callback == null) {
                callback = m_callback;
            }
            if (callback != null) {
                bResend = callback.processResult(m_item.strResp, m_item.transParam);
            }

            // handle result
            handleResponse(m_item, bResend);
        }
    };
}
