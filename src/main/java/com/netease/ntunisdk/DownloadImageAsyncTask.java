/*
 * Downloads the share's image URL into a new cache file. On success it replaces the share's image
 * with the file path, then hands the share to the callback. The file name is fixed at construction
 * from the current time and the URL's last path segment; for example, time 123 and cat.png give
 * share_123_cat.png.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads the image a share names by URL into the cache, points the share at the local file and
 * calls back on the UI thread.
 */
public class DownloadImageAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "UniSDK DownloadImage";

    public interface Callback {
        void done(boolean suc, ShareInfo shareInfo);
    }

    private final ShareInfo shareInfo;
    private final Callback callback;
    private final File file;

    public DownloadImageAsyncTask(Context ctx, ShareInfo shareInfo, Callback callback) {
        this.shareInfo = shareInfo;
        this.callback = callback;
        file = new File(ctx.getCacheDir(), "share_" + System.currentTimeMillis() + "_"
                + Uri.parse(shareInfo.getImage()).getLastPathSegment());
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // try-with-resources closes both streams. Any IOException from opening, reading or writing
        // is logged and gives false.
        try (InputStream in = new URL(shareInfo.getImage()).openStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            UniSdkUtils.e(TAG, "download failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean suc) {
        // On failure the share keeps its original URL, and the callback still runs with suc set to
        // false.
        if (suc) {
            shareInfo.setImage(file.getPath());
        }
        callback.done(suc, shareInfo);
    }
}
