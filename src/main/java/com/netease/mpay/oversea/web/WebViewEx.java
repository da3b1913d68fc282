/*
 * A WebView subclass that sets up a page and routes its events to one listener. Every constructor
 * removes a legacy JavaScript interface on API 11–16, and addJavascriptInterface silently ignores
 * calls below API 17. regist must run before pages load. It keeps a weak reference to the activity
 * and applies cache, encoding, JavaScript and file-access settings. Only with a non-null listener
 * does it install a BridgeChromeClient, whose InjectedJsInterface and title callback forward to
 * the listener. It also installs a WebViewClient that forwards page start and finish, errors and
 * URL overrides to the same listener.
 */
package com.netease.mpay.oversea.web;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class WebViewEx extends WebView {

    /**
     * Assigned only by regist with a non-null listener, and replaced on each such call.
     */
    private BridgeChromeClient chromeClient;
    /**
     * Weak, so the view does not keep the activity alive. It stays null until regist receives a
     * non-null activity.
     */
    private WeakReference<Activity> activityRef;

    public WebViewEx(Context context) {
        super(context);
        disableSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSearchBoxBridge();
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        disableSearchBoxBridge();
    }

    @SuppressLint("NewApi")
    public WebViewEx(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
        disableSearchBoxBridge();
    }

    /**
     * Runs only on API 11 through 16, where the interface named below is removed.
     */
    @SuppressLint("NewApi")
    private void disableSearchBoxBridge() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
                && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            removeJavascriptInterface("searchBoxJavaBridge_");
        }
    }

    /**
     * Below API 17 the object is dropped, so pages see no injected interface and callers get no
     * signal of it.
     */
    @SuppressLint("JavascriptInterface")
    @Override
    public void addJavascriptInterface(Object object, String name) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            super.addJavascriptInterface(object, name);
        }
    }

    /**
     * Settings are applied on every call. A null listener leaves any previously installed clients
     * in place, while a non-null one replaces both clients.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void regist(Activity activity, Config config, ArrayList<String> extraData, final WebViewExListener listener) {
        if (activity != null) {
            activityRef = new WeakReference<Activity>(activity);
        }

        // Creates one directory level, named after this runtime class's package, inside the app
        // cache directory. The mkdir result is not checked.
        File sdkCacheDir = new File(activity.getApplicationContext().getCacheDir(), this.getClass().getPackage().getName());
        if (!sdkCacheDir.exists()) {
            sdkCacheDir.mkdir();
        }
        WebLogger.log("QA", "sdkCacheDir:" + sdkCacheDir.toString());
        // 16 × 1024 × 1024 = 16,777,216 bytes.
        this.getSettings().setAppCacheMaxSize(1024 * 1024 * 16);

        this.getSettings().setDefaultTextEncodingName("UTF-8");

        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDomStorageEnabled(true);
        this.getSettings().setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            this.getSettings().setAllowUniversalAccessFromFileURLs(false);
            this.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        this.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        if (listener != null) {
            // Each interface method passes its arguments unchanged to the same-named listener
            // method.
            chromeClient = new BridgeChromeClient(activity, config, extraData, new InjectedJsInterface() {
                @Override
                public void toast(String text) {
                    listener.toast(text);
                }

                @Override
                public void alert(String text) {
                    listener.alert(text);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    listener.onError(errorCode, errorMsg);
                }

                @Override
                public void onUserLogin(String deviceId) {
                    listener.onUserLogin(deviceId);
                }

                @Override
                public void onVerify(String result) {
                    listener.onVerify(result);
                }

                @Override
                public void screenShot() {
                    listener.screenShot();
                }

                @Override
                public void saveToClipboard(String text) {
                    listener.saveToClipboard(text);
                }

                @Override
                public void closeWindow() {
                    listener.closeWindow();
                }

                @Override
                public void onReady() {
                    listener.onReady();
                }

                @Override
                public void onProgress(int progress) {
                    listener.onProgress(progress);
                }

                @Override
                public void getSDKToken() {
                    listener.getSDKToken();
                }
            }) {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    listener.onReceivedTitle(view, title);
                }
            };
            setWebChromeClient(chromeClient);
            setWebViewClient(new WebViewClient() {

                // Always resends the form, so a POST is re-submitted without asking. The base
                // class would send dontResend instead.
                @Override
                public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                    resend.sendToTarget();
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    listener.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    listener.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    listener.onReceivedError(view, errorCode, description, failingUrl);
                }

                // API 23 error callback: its values are flattened to the older callback's shape so
                // the listener sees one form; extraction failures leave -1, an empty description
                // and a null URL. A main-frame error already reached the listener through the
                // older callback, which the base implementation calls.
                @SuppressLint("NewApi")
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    String failingUrl = null;
                    int errorCode = -1;
                    String description = "";
                    try {
                        failingUrl = request.getUrl().toString();
                        errorCode = error.getErrorCode();
                        // getDescription returns a CharSequence, and String.valueOf turns a null
                        // description into "null".
                        description = String.valueOf(error.getDescription());
                    } catch (Exception exp) {
                        WebLogger.logStackTrace(exp);
                    }
                    if (!request.isForMainFrame()) {
                        listener.onReceivedError(view, errorCode, description, failingUrl);
                    }
                }

                // The listener decides first, and true stops the load. When it returns false, the
                // base implementation returns false and the WebView loads the URL itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean outcome = listener.shouldOverrideUrlLoading(view, url);
                    return outcome ? true : super.shouldOverrideUrlLoading(view, url);
                }
            });
        }
    }


}
