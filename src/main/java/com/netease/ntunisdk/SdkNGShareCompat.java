/*
 * Implements a share-only channel that sends share requests to the system share chooser, and
 * forwards some share channels to other SDK instances instead. share() first brings each request
 * into a form it can send, by type: a remote image is downloaded, and an in-memory bitmap is saved
 * to app storage. Each of these runs on a background task that calls share() again with a local
 * path. An untyped request is retyped as image, link or video, in that order. Image and video
 * files get a content or file Uri from GetFileUriAsyncTask, which then calls shareAfterUriGot() to
 * pick an installed target package and start the chooser. mShareStarted ties that launch to the
 * next sdkOnResume(), which reports the share as finished with false.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SdkNGShareCompat extends SdkBase {

    private static final String TAG = "UniSDK share_compat";

    private static final String CHANNEL = "ngshare_compat";
    private static final String VER = "1.5";
    /**
     * Request code for the chooser started in shareAfterUriGot(). The mask keeps it within
     * 0..65535 even when Math.abs returns a negative value for Integer.MIN_VALUE.
     */
    private static final int REQ_CODE = Math.abs(TAG.hashCode()) & 0xffff;

    /**
     * True from the chooser launch in shareAfterUriGot() until the next sdkOnResume(). It is the
     * only signal used to report the outcome of a chooser share.
     */
    private boolean mShareStarted = false;

    /**
     * Share channel numbers that shouldIncept() forwards to the instances stored under
     * FACEBOOK_SDK and TWITTER. Both sets stay empty until init() fills them.
     */
    private Set<Integer> mFbChannels = new HashSet<>();
    private Set<Integer> mTwChannels = new HashSet<>();

    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String TWITTER = "twitter";

    public SdkNGShareCompat(Context ctx) {
        super(ctx);

        setFeature("INNER_MODE_SECOND_CHANNEL", true);
        setFeature("INNER_MODE_NO_PAY", true);
    }


    /**************
     * 基础部分接口
     **************/
    @Override
    public void init(OnFinishInitListener initListner) {
        UniSdkUtils.d(TAG, "init...");
        setFeature("FEATURE_HAS_SHARE", true);

        // AppPackageUtil is prepared with the context here; hasPlatform() and shareAfterUriGot()
        // query it later.
        AppPackageUtil.init(myCtx);
        mFbChannels.add(108);
        mFbChannels.add(116);
        mFbChannels.add(115);
        mTwChannels.add(111);

        // Initialisation is synchronous and reports code 0 before returning.
        initListner.finishInit(0);
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }


    @Override
    public void login() {
        // There is no real account. Login stores fixed UIN and SESSION values, sets LOGIN_STAT to
        // 1 and reports success at once, and these are the values that the two getters return
        // while hasLogin() is true.
        setPropStr("UIN", "NGSshareUid");
        setPropStr("SESSION", "NGSshareSession");
        setPropInt("LOGIN_STAT", 1);

        loginDone(0);
    }

    /**
     * Before login the session reads "not_login", while getLoginUid() returns the empty string.
     */
    @Override
    public String getLoginSession() { return hasLogin() ? getPropStr("SESSION") : "not_login"; }

    @Override
    public String getLoginUid() {
        return hasLogin() ? getPropStr("UIN") : "";
    }

    /**
     * Order checks, logout, the manager and user-info upload are accepted and do nothing.
     */
    @Override
    public void checkOrder(OrderInfo order) {

    }

    @Override
    public void logout() {

    }

    @Override
    public void openManager() {

    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    protected String getUniSDKVersion() {
        return getSDKVersion();
    }


    /**************
     * life cycle
     **************/
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        UniSdkUtils.d(TAG, "sdkOnActivityResult..." + requestCode + "/" + resultCode);

        // Only logs. The chooser result is not inspected; the share outcome is reported from
        // sdkOnResume() instead.
        if (REQ_CODE == requestCode) {
            UniSdkUtils.i(TAG, "bingo");
        }
    }

    @Override
    public void sdkOnPause() { UniSdkUtils.d(TAG, "sdkOnPause"); }

    @Override
    public void sdkOnResume() {
        UniSdkUtils.d(TAG, "sdkOnResume");

        // The first resume after the chooser was launched reports the share as finished with
        // false, whatever the user picked. Clearing the flag keeps later resumes from reporting it
        // again.
        if (mShareStarted) {
            shareFinished(false);
        }
        mShareStarted = false;
    }

    @Override
    public void sdkOnStop() { UniSdkUtils.d(TAG, "sdkOnStop"); }

    @Override
    public void sdkOnRestart() { UniSdkUtils.d(TAG, "sdkOnRestart"); }


    /********************
     * SHARE 实际逻辑
     ********************/
    private boolean hasImage(ShareInfo shareInfo) {
        // An image counts as present if there is a path or URL, a share bitmap or a thumbnail. The
        // bitmap and the thumbnail are what SaveBitmapAsyncTask writes out when the path is empty.
        return null != shareInfo
                && (!TextUtils.isEmpty(shareInfo.getImage()) || null != shareInfo.getShareBitmap() || null != shareInfo.getShareThumb());
    }

    private boolean hasVideo(ShareInfo shareInfo) {
        return null != shareInfo && !TextUtils.isEmpty(shareInfo.getVideoUrl());
    }

    private boolean hasLink(ShareInfo shareInfo) {
        return null != shareInfo && !TextUtils.isEmpty(shareInfo.getLink());
    }

    @Override
    public void share(ShareInfo shareInfo) {

        UniSdkUtils.d(TAG, "share: " + shareInfo);
        // Requests taken by another instance return here, and this class makes no shareFinished()
        // call for them.
        if (shouldIncept(shareInfo)) {
            UniSdkUtils.i(TAG, "shouldIncept=true");
            return;
        }

        String type = shareInfo.getType();
        if ("TYPE_IMAGE".equalsIgnoreCase(type)) {

            if (!hasImage(shareInfo)) {
                shareFinished(false);
                return;
            }

            // An empty path with hasImage() true means a bitmap or thumbnail holds the image. It
            // is saved off the main thread, and share() runs again with the saved file's path.
            String imagePath = shareInfo.getImage();
            if (TextUtils.isEmpty(imagePath)) {
                UniSdkUtils.i(TAG, "save bitmap and get its path");
                new SaveBitmapAsyncTask(shareInfo, this).execute();
                return;
            } else if (imagePath.startsWith("http") || imagePath.startsWith("ftp")) {
                UniSdkUtils.i(TAG, "http image");
                new DownloadImageAsyncTask(shareInfo, this).execute();
                return;
            } else {
                // 直接使用localpath
            }
        } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {

            if (!hasVideo(shareInfo)) {
                shareFinished(false);
                return;
            }

            String videoUrl = shareInfo.getVideoUrl();
            // Videos are never downloaded, so a remote video URL fails the share at once.
            if (videoUrl.startsWith("http") || videoUrl.startsWith("ftp")) {
                UniSdkUtils.e(TAG, "only local video path allowed");
                shareFinished(false);
                return;
            } else {
                // 直接使用localpath
            }
        } else if ("TYPE_LINK".equalsIgnoreCase(type)) {
            UniSdkUtils.i(TAG, "TYPE_LINK, no other operations");
        } else { // no other types supported
            // Fallback order is image, then link, then video. Example: a null type with both an
            // image path and a link becomes TYPE_IMAGE. Each retry sets a supported type, so this
            // branch recurses at most one level.
            UniSdkUtils.w(TAG, "share type not set or type not support:" + type);

            if (hasImage(shareInfo)) {
                shareInfo.setType("TYPE_IMAGE");
                share(shareInfo);
                return;
            }

            if (hasLink(shareInfo)) {
                shareInfo.setType("TYPE_LINK");
                share(shareInfo);
                return;
            }

            if (hasVideo(shareInfo)) {
                shareInfo.setType("TYPE_VIDEO");
                share(shareInfo);
                return;
            }

            shareFinished(false);
            return;
        }

        UniSdkUtils.i(TAG, "pre ready");
        // Title and description go on the intent for every type. EXTRA_TEXT is added only for
        // links, and EXTRA_STREAM for files is added later, in
        // GetFileUriAsyncTask.onPostExecute().
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getDesc());
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean hasFile;
        if ("TYPE_LINK".equalsIgnoreCase(type)) {
            String link = shareInfo.getLink();
            if (TextUtils.isEmpty(link)) {
                UniSdkUtils.e(TAG, "share link error");
                shareFinished(false);
                return;
            }

            // Example: text "Look" with link "L" produces EXTRA_TEXT "Look: L". An empty text
            // sends just "L".
            String text = shareInfo.getText();
            if (!TextUtils.isEmpty(text)) {
                text += ": ";
            } else {
                text = "";
            }

            sendIntent.putExtra(Intent.EXTRA_TEXT, text + link);
            sendIntent.setType("text/plain");

            // A link needs no file, so the Uri is null. shareAfterUriGot() skips the read grant
            // for TYPE_LINK.
            shareAfterUriGot(shareInfo, null, sendIntent);
        } else if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
            sendIntent.setType("image/*");

            hasFile = false;
            try {
                // Any exception while checking the path counts as a missing file.
                hasFile = new File(shareInfo.getImage()).exists();
            } catch (Exception ignore) {

            }

            if (hasFile) {
                // Finding the Uri may query or write the media store, so it runs on a background
                // task that calls shareAfterUriGot() when done.
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist image file:" + shareInfo.getImage());
                shareFinished(false);
            }
        } else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
            sendIntent.setType("video/*");

            hasFile = false;
            try {
                hasFile = new File(shareInfo.getVideoUrl()).exists();
            } catch (Exception ignore) {

            }
            if (hasFile) {
                new GetFileUriAsyncTask(shareInfo, sendIntent, this).execute();
            } else {
                UniSdkUtils.e(TAG, "no exist video file:" + shareInfo.getVideoUrl());
                shareFinished(false);
            }
        }
    }

    private void shareAfterUriGot(ShareInfo shareInfo, Uri uri, Intent sendIntent) {
        UniSdkUtils.i(TAG, "uri=" + uri);

        // PackageTable gives candidate packages for the channel and a display name. The list is
        // tried in order, and the first installed package becomes the intent's target.
        int shareChannel = shareInfo.getShareChannel();

        List<String> packageNameList = PackageTable.getPackageSet(shareChannel);
        String appName = PackageTable.getAppName(shareChannel);

        if (null != packageNameList) {
            boolean packageFound = false;
            String firstPackage = null;
            for (String packageName : packageNameList) {
                if (null == firstPackage) {
                    firstPackage = packageName;
                }
                if (AppPackageUtil.hasPackageInstalled(myCtx, packageName)) {
                    UniSdkUtils.i(TAG, "has installed");

                    sendIntent.setPackage(packageName);

                    if (!"TYPE_LINK".equalsIgnoreCase(shareInfo.getType())) {
                        // Read access to the content Uri is granted only to the chosen package.
                        // Links carry a null Uri and skip this.
                        myCtx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    packageFound = true;
                    break;
                }
            }

            // An empty list leaves firstPackage null and falls through to an unrestricted chooser.
            // Otherwise the failure is reported first, then MarketJumper handles the missing app
            // using the first listed package; the cast requires myCtx to be an Activity.
            if (!packageFound && !TextUtils.isEmpty(firstPackage)) {
                UniSdkUtils.i(TAG, "app for sharing is not installed?");
                shareFinished(false);

                MarketJumper.onNoAppInstalledProcess((Activity) myCtx, appName, firstPackage);

                return;
            }
        } else {
            // With no list, the chooser offers every app, except for channel 99.
            if (99 != shareChannel) {
                UniSdkUtils.i(TAG, "no specific package");
            } else {
                UniSdkUtils.e(TAG, "no package list");
                // 99 没有包名列表时指向一个不存在的包
                sendIntent.setPackage("has.no.this.package");
            }
        }

        // The chooser title is the host app's app_name string resource. getIdentifier returns 0
        // when the resource is missing, which selects a fixed English title.
        int resIdAppName = myCtx.getResources().getIdentifier("app_name", "string", myCtx.getPackageName());
        String name;
        if (0 == resIdAppName) {
            name = "Share to ...";
        } else {
            name = myCtx.getString(resIdAppName);
        }
        ((Activity) myCtx).startActivityForResult(Intent.createChooser(sendIntent, name), REQ_CODE);
        // Set after the launch, so the next sdkOnResume() reports the outcome.
        mShareStarted = true;
    }

    /*******************
     * facebook / twitter 走老分支
     *******************/
    private Map<String, SdkBase> shareInstMap = null;

    /**
     * Returns true when another instance took the share. Setting the SHARE_WITH_COMPAT property to
     * 1 turns this routing off, so every request stays here. The checks run in order: FACEBOOK_SDK
     * channels, then TWITTER channels, each only if that key is in the instance map, and otherwise
     * channel 300 goes to SdkMgr.getInst().
     */
    private boolean shouldIncept(ShareInfo shareInfo) {
        boolean handled = false;

        Map<String, SdkBase> instMap = getLoginInstMap();

        if (null != shareInfo && 1 != getPropInt("SHARE_WITH_COMPAT", 0)) {
            if (mFbChannels.contains(shareInfo.getShareChannel()) && instMap.containsKey(FACEBOOK_SDK)) {
                instMap.get(FACEBOOK_SDK).share(shareInfo);
                handled = true;
            } else if (mTwChannels.contains(shareInfo.getShareChannel()) && instMap.containsKey(TWITTER)) {
                instMap.get(TWITTER).share(shareInfo);
                handled = true;
            } else if (300 == shareInfo.getShareChannel()) {
                SdkMgr.getInst().share(shareInfo);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Built on first use and then cached for the life of this object. It is a copy, so instances
     * added to the source map later are not seen.
     */
    private Map<String, SdkBase> getLoginInstMap() {
        if (null == shareInstMap) {
            shareInstMap = getLoginInstMapFromMain();
        }
        return shareInstMap;
    }

    /**
     * Reads SdkBase's private loginSdkInstMap from the SdkMgr instance by reflection, copies it,
     * and adds that instance under its own channel. On any failure the result holds whatever was
     * copied so far, possibly nothing, but is never null, so callers can use containsKey directly.
     */
    private Map<String, SdkBase> getLoginInstMapFromMain() {
        Class<?> clz = SdkBase.class;

        Map<String, SdkBase> refMap = new HashMap<>();
        try {
            Field mapField = clz.getDeclaredField("loginSdkInstMap");
            mapField.setAccessible(true);

            SdkBase inst = SdkMgr.getInst();
            // noinspection unchecked
            refMap.putAll((Map<String, SdkBase>) mapField.get(inst));
            // 本体也放进去
            refMap.put(inst.getChannel(), inst);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return refMap;
    }

    /**
     * Returns the extension with its dot, or ".jpg" when there is none. Example: "a/b.png" gives
     * ".png". A dot at index 0, as in ".hidden", and a null name also give ".jpg".
     */
    private static String getSuffix(String name) {
        String suffix = ".jpg";
        int start = null == name ? -1 : name.lastIndexOf(".");
        if (start > 0 && start < name.length()) {
            suffix = name.substring(start);
        }
        return suffix;
    }


    /*******************
     * 特异接口 hasPlatform / extendFunc
     *******************/
    @Override
    public boolean hasPlatform(String platform) {
        UniSdkUtils.d(TAG, "call hasPlatform platform:" + platform);
        // A null or empty platform name returns false without a lookup. Other names are lowercased
        // before AppPackageUtil checks them.
        return !TextUtils.isEmpty(platform) && AppPackageUtil.hasPlatformInstalled(myCtx, platform.toLowerCase());
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        try {
            // Only methodId "ntShare" (any case) is acted on, and the whole JSON string is parsed
            // as the ShareInfo. Malformed JSON is logged and dropped with no shareFinished() call.
            String methodId = new JSONObject(json).optString("methodId");
            if ("ntShare".equalsIgnoreCase(methodId)) {
                ShareInfo info = ShareInfo.jsonStr2Obj(json);
                share(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*****************
     * AsyncTask 接口
     *****************/
    private static class DownloadImageAsyncTask extends AsyncTask<Void, Integer, String> {

        ShareInfo shareInfo;
        WeakReference<SdkNGShareCompat> ref;
        File filePath;
        private ProgressDialog progressDialog;
        private boolean canceled = false;

        DownloadImageAsyncTask(ShareInfo shareInfo, SdkNGShareCompat inst) {
            this.shareInfo = shareInfo;
            ref = new WeakReference<>(inst);
            // The cache file is named "cached_" plus the current time in seconds plus the URL's
            // extension, e.g. "cached_<seconds>.png" for ".../a.png".
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "cached_"
                    + System.currentTimeMillis() / 1000L
                    + getSuffix(shareInfo.getImage()));
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created only while the owner is alive. Outside touches are disabled,
            // so only an explicit cancel fires the listener, which marks the task canceled, stops
            // it and reports failure at once.
            final SdkNGShareCompat inst = ref.get();
            if (null != inst) {
                progressDialog = new ProgressDialog(inst.myCtx);

                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        canceled = true;
                        cancel(true);

                        inst.shareFinished(false);
                    }
                });

                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(Void... message) {
            String path;
            try {
                URL url = new URL(shareInfo.getImage());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();

                InputStream input = connection.getInputStream();
                // The download is decoded to a Bitmap and written out as PNG, where the quality
                // value 100 has no effect. Data that does not decode gives null, which is turned
                // into an IOException so the task returns the empty path.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                if (null == myBitmap) {
                    throw new IOException("not an image: " + shareInfo.getImage());
                }
                FileOutputStream stream = new FileOutputStream(filePath);
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.close();
                myBitmap.recycle();

                path = filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                path = "";
            }
            return path;
        }

        @Override
        protected void onPostExecute(String result) {
            SdkNGShareCompat inst = ref.get();
            // The dialog is dismissed on every completion, even when the result is then dropped.
            if (null != progressDialog) {
                progressDialog.dismiss();
            }

            // A cancelled or orphaned task drops its result. A bitmap that could not be saved ends
            // the share, since share() would only save it again. Otherwise share() runs again with
            // the local path, or with an empty path on a failed download.
            if (!canceled && null != inst) {
                if (TextUtils.isEmpty(result) && this instanceof SaveBitmapAsyncTask) {
                    inst.shareFinished(false);
                    return;
                }
                shareInfo.setImage(result);
                inst.share(shareInfo);
            }
        }
    }

    private static class SaveBitmapAsyncTask extends DownloadImageAsyncTask {

        SaveBitmapAsyncTask(ShareInfo shareInfo, SdkNGShareCompat inst) {
            super(shareInfo, inst);

            // Replaces the superclass's cache name with "saved_<seconds>.jpg". The superclass
            // constructor has already called getSuffix() on the empty image path, which gives
            // ".jpg".
            filePath = new File(inst.myCtx.getExternalFilesDir(null), "saved_"
                    + System.currentTimeMillis() / 1000L + ".jpg");
        }

        @Override
        protected String doInBackground(Void... message) {
            String path;
            try {
                FileOutputStream out = new FileOutputStream(filePath);

                // Prefers the full bitmap and falls back to the thumbnail. share() started this
                // task only when hasImage() was true and the path was empty, so one of the two is
                // set.
                Bitmap bitmap = shareInfo.getShareBitmap();
                if (null == bitmap) {
                    bitmap = shareInfo.getShareThumb();
                }

                // JPEG at quality 80, matching the .jpg name. The inherited onPostExecute() passes
                // the saved path back to share().
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                path = filePath.getPath();
            } catch (IOException e) {
                e.printStackTrace();
                path = "";
            }
            return path;
        }
    }

    private static class GetFileUriAsyncTask extends AsyncTask<Void, Integer, Uri> {

        WeakReference<SdkNGShareCompat> ref;
        File filePath;
        ShareInfo shareInfo;
        private ProgressDialog progressDialog;
        private boolean canceled = false;
        private Intent sendIntent;

        GetFileUriAsyncTask(ShareInfo shareInfo, Intent intent, SdkNGShareCompat inst) {
            this.shareInfo = shareInfo;
            ref = new WeakReference<>(inst);
            sendIntent = intent;

            // share() checked that this image or video path exists before starting the task.
            if (shareInfo.getType().equalsIgnoreCase("TYPE_IMAGE")) {
                filePath = new File(shareInfo.getImage());
            } else if (shareInfo.getType().equalsIgnoreCase("TYPE_VIDEO")) {
                filePath = new File(shareInfo.getVideoUrl());
            }

            UniSdkUtils.i(TAG, "GetFileUriAsyncTask: " + filePath);
        }

        @Override
        protected void onPreExecute() {
            final SdkNGShareCompat inst = ref.get();
            if (null != inst) {
                progressDialog = new ProgressDialog(inst.myCtx);

                progressDialog.setIndeterminate(true);
                progressDialog.setCanceledOnTouchOutside(false);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UniSdkUtils.w(TAG, "onCancel");

                        canceled = true;
                        cancel(true);

                        inst.shareFinished(false);
                    }
                });

                progressDialog.show();
            }
        }

        // 复制到同目录下的新文件, 成功后 filePath 指向副本
        private boolean copyFile(Context context) {
            UniSdkUtils.i(TAG, "copyFile");
            boolean result = false;

            String extPath = context.getExternalFilesDir(null).getPath();
            String innPath = context.getFilesDir().getPath();
            String pubPath = Environment.getExternalStorageDirectory().getPath();

            long time = System.currentTimeMillis() / 1000L;

            File targetFilePath = null;
            if (filePath.getPath().startsWith(extPath)) {
                targetFilePath = new File(extPath, time + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(innPath)) {
                targetFilePath = new File(innPath, time + "_" + filePath.getName());
            } else if (filePath.getPath().startsWith(pubPath)) {
                targetFilePath = new File(pubPath, time + "_" + filePath.getName());
            }

            UniSdkUtils.i(TAG, "targetFilePath: " + targetFilePath);

            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(filePath);
                out = new FileOutputStream(targetFilePath);

                byte[] buffer = new byte[1024];
                int read;
                // read() returns -1 at end of file and 0 only for an empty buffer, so looping
                // while it is above 0 copies the whole file.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (null != in) {
                        in.close();
                    }

                    if (null != out) {
                        out.close();
                    }
                } catch (Exception ignore) {

                }
            }

            UniSdkUtils.i(TAG, "copyFile: " + result);
            // filePath moves only after a full copy, so after a failed copy the FileProvider
            // fallback in doInBackground() still uses the original file.
            if (result) {
                filePath = targetFilePath;
            }

            return result;
        }

        /**
         * Finds a media-store Uri in up to three steps: look up a row whose DATA matches the path,
         * else insert a row for the file, else copy the file and insert the copy. Any throwable
         * stops the search and returns the Uri found so far, possibly null, which doInBackground()
         * then replaces with a FileProvider Uri.
         */
        private Uri getImageContentUri(Context context) {
            Uri uri = null;
            try {
                boolean bHasFound = false;

                {
                    UniSdkUtils.i(TAG, "try query");
                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + " LIKE ?",
                            new String[]{filePath.getPath()}, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        bHasFound = true;
                        cursor.moveToFirst();
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.parse("content://media/external/images/media");
                        uri = Uri.withAppendedPath(uri, "" + id);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (!bHasFound) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath.getPath());
                    try {
                        uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }

                // The copy runs only when the lookup and the first insert both gave nothing.
                // copyFile() repoints filePath, so this insert registers the copy.
                if (!bHasFound && null == uri) {
                    if (copyFile(context)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath.getPath());
                        uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            return uri;
        }

        private Uri getVideoContentUri(Context context) {
            Uri uri = null;
            try {
                boolean bHasFound = false;

                {
                    UniSdkUtils.i(TAG, "try query");
                    Cursor cursor = context.getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Video.Media._ID},
                            MediaStore.Video.Media.DATA + " LIKE ?",
                            new String[]{filePath.getPath()}, null);

                    if (cursor != null && cursor.getCount() > 0) {
                        bHasFound = true;
                        cursor.moveToFirst();
                        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        uri = Uri.parse("content://media/external/video/media");
                        uri = Uri.withAppendedPath(uri, "" + id);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                if (!bHasFound) {
                    UniSdkUtils.i(TAG, "try insert");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, filePath.getPath());
                    try {
                        uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }

                if (!bHasFound && null == uri) {
                    if (copyFile(context)) {
                        UniSdkUtils.i(TAG, "copy and try insert again");
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DATA, filePath.getPath());
                        uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            return uri;
        }

        @Override
        protected Uri doInBackground(Void... message) {
            SdkNGShareCompat inst = ref.get();
            if (null != inst) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    UniSdkUtils.i(TAG, "getUriForFile - case1");
                    return Uri.fromFile(filePath);
                } else {
                    UniSdkUtils.i(TAG, "getUriForFile - case2");
                    Uri uri = null;
                    if ("TYPE_IMAGE".equals(shareInfo.getType())) {
                        uri = getImageContentUri(inst.myCtx);
                    } else if ("TYPE_VIDEO".equals(shareInfo.getType())) {
                        uri = getVideoContentUri(inst.myCtx);
                    }

                    if (null == uri) {
                        // FileProvider.getUriForFile need use my own Context
                        uri = FileProvider.getUriForFile(inst.myCtx,
                                inst.myCtx.getPackageName() + ".compat.fileprovider", filePath);
                    }
                    return uri;
                }
            } else {
                // A collected owner gives null, and onPostExecute() checks the owner again and
                // ignores the result.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            UniSdkUtils.i(TAG, "onPostExecute: " + uri);
            if (null != progressDialog) {
                progressDialog.dismiss();
            }

            SdkNGShareCompat inst = ref.get();
            // A cancel has already reported failure through the dialog listener, so the result is
            // dropped to avoid a second report.
            if (!canceled && null != inst) {
                // A null Uri fails the share. Otherwise the Uri is attached as EXTRA_STREAM before
                // shareAfterUriGot() picks the package and grants it read access.
                if (null == uri) {
                    inst.shareFinished(false);
                } else {
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    inst.shareAfterUriGot(shareInfo, uri, sendIntent);
                }
            }
        }
    }
}
