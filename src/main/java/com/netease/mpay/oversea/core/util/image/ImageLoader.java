/*
 * Keeps decoded bitmaps in one static HashMap for the whole process, keyed by key and url joined
 * with "|". preload fetches and decodes the bytes and stores the bitmap; getBitmap looks it up and
 * can return a scaled copy. Every map access is inside synchronized(cache), but the download runs
 * outside the lock. Two preloads of one image may therefore both fetch it, and the later put wins.
 */
package com.netease.mpay.oversea.core.util.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NetConsts;
import com.netease.mpay.oversea.tools.Logging;

import java.util.HashMap;

/**
 * Icon cache per game: preload downloads (blocking, on a background thread); getBitmap only reads
 * the cache, so it is safe on the UI thread and gives null for an image not loaded yet.
 */
public class ImageLoader {
    private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

    public static Bitmap getBitmap(Context context, String key, String url, int width, int height) {
        Bitmap bitmap;
        synchronized (cache) {
            bitmap = cache.get(key + "|" + url);
        }
        // A width or height of 0 or below returns the cached bitmap itself. For example, (120,
        // 120) returns a new filtered 120×120 copy on each call.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void preload(Context context, String key, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        synchronized (cache) {
            // An image already in the cache needs no network call.
            if (cache.containsKey(key + "|" + url)) {
                return;
            }
        }
        try {
            byte[] content = FetchUrl.fetchUrl(FetchUrl.METHOD_GET, url, null, null, null,
                    NetConsts.NETWORK_CONNECTION_TIMEOUT, NetConsts.NETWORK_SOCKET_TIMEOUT).content;
            Bitmap bitmap = BitmapFactory.decodeByteArray(content, 0, content.length);
            // Bytes that are not an image decode to null and are not cached, so a later preload
            // tries again.
            if (bitmap != null) {
                synchronized (cache) {
                    cache.put(key + "|" + url, bitmap);
                }
            }
        } catch (Exception e) {
            // Failures are only logged, and getBitmap keeps returning null for this image.
            Logging.logStackTrace(e);
        }
    }
}
