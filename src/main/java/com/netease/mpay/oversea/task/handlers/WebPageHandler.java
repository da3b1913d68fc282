/*
 * Shows a web page for an account request inside the SDK activity and routes the page's script
 * calls back into the SDK. onCreate reads the serialized request from the launching Intent and
 * loads the session's stored login. It then builds the layout and registers this object as the
 * WebViewEx listener, so the page can call methods such as onUserLogin, onError, onVerify,
 * saveToClipboard and screenShot. Several of these answer the page by loading a javascript: URL on
 * the same web view. Before a result is dispatched through resultDispatcher, finishCallback runs
 * so that a callback held by a PendingCallbackRequest is confirmed; onVerify submits that callback
 * instead. Subclasses can change the loaded URL through resolveUrl and the error handling through
 * throwApiError.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.AppInfo;
import com.netease.mpay.oversea.support.LoginExpiredException;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.ErrorUtils;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.ClickableTextViewUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.AlertPresenter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.io.File;
import java.io.FileOutputStream;

public class WebPageHandler extends ActivityHandler implements WebViewExListener {
    /**
     * Read from the "data" extra in onCreate; it stays null if the extra is missing or not an
     * AccountRequest, and then onCreate returns before any view or field below is set up.
     */
    protected HandlerArgs.AccountRequest webRequest;
    /**
     * Loaded only when the request carries a session id; getSDKToken sends an empty token when
     * this is null or has no access token.
     */
    protected LoginInfo userInfo;
    protected WebViewEx webView;
    protected ProgressBar progressBar;
    /**
     * Created only for landscape layouts and detached in onDestroy; null in portrait.
     */
    protected ScreenHeightAdjuster heightAdjuster;

    public WebPageHandler(Activity activity) {
        super(activity);
    }

    /**
     * A fresh instance reports saved false and a null path, which is what every early return in
     * takeScreenshot hands back.
     */
    private static class ScreenshotResult {
        boolean saved;
        String path;
    }

    /**
     * Draws the web view at its current width and height into an RGB_565 bitmap, writes it into
     * the public DCIM/Camera folder and asks the media scanner to index it. The result stays
     * unsaved when the activity is gone or finishing, storage is not ready, the folder can't be
     * created or writing throws.
     */
    private ScreenshotResult takeScreenshot(WebView webView) {
        ScreenshotResult result = new ScreenshotResult();
        if (activity == null || activity.isFinishing())
            return result;
        if (!Utils.isSdCardReady(activity))
            return result;

        String absolutePath;
        File pictureFolder;
        pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (pictureFolder != null && (pictureFolder.exists() || pictureFolder.mkdirs())) {
            Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            webView.draw(canvas);
            try {
                // The name is the app label, an underscore, the date string and ".png", with
                // slashes and spaces turned into underscores, so a label such as "My Game" yields
                // "My_Game_<date>.png" and can't create a sub-folder.
                absolutePath = sanitizeFileName(AppInfo.getInstance(activity).getAppLabel() + "_" + Utils.getDateString() + ".png");
                File pngFile = new File(pictureFolder, absolutePath);
                Logging.log("screenshot:" + pngFile.getName());
                FileOutputStream out = new FileOutputStream(pngFile);
                // Written as PNG, as the file's .png name says; PNG ignores the quality.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
                out.close();

                absolutePath = pngFile.getAbsolutePath();
                activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + absolutePath)));
                result.saved = true;
                result.path = absolutePath;
            } catch (Exception e) {
                result.saved = false;
                result.path = null;
            } finally {
                // Recycled on both the success and the failure path, because the pixels are no
                // longer needed once compress has run.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        return result;
    }

    @NonNull
    private String sanitizeFileName(String fileName) {
        if (fileName == null) {
            fileName = "" + System.currentTimeMillis();
        } else {
            if (fileName.contains("/")) {
                fileName = fileName.replace("/", "_");
            }
            if (fileName.contains(" ")) {
                fileName = fileName.replace(" ", "_");
            }
        }
        return fileName;
    }


    /**
     * The request travels as the "data" extra, which onCreate reads back with
     * getSerializableExtra.
     */
    public static void launch(Activity activity, HandlerArgs.AccountRequest request) {
        Intent intent = new Intent();
        intent.putExtra("data", request);
        MpayActivity.launchWebView(activity, intent);
    }

    /**
     * Acts only for PendingCallbackRequest: it takes the callback out of the request and confirms
     * it. It does nothing for other request types or when takeCallback yields null.
     */
    private void finishCallback() {
        if (webRequest instanceof HandlerArgs.PendingCallbackRequest) {
            BlockingAlertHandler.AlertCallback callback = ((HandlerArgs.PendingCallbackRequest) webRequest).takeCallback();
            if (callback != null) {
                callback.onConfirm();
            }
        }
    }

    /**
     * Subclasses may map the request's url to the URL that onCreate loads.
     */
    protected String resolveUrl(@NonNull String url) {
        // Hook for subclasses; returns the argument unchanged.
        return url;
    }

    public void throwApiError(ApiError error) throws ApiCallException {
        // Hook for subclasses; by default rethrows the error as LoginExpiredException.
        throw new LoginExpiredException(error);
    }

    /**
     * Used by the title bar's close button: it closes at once with a CloseViewResult, whatever the
     * web history holds, unlike onBackPressed.
     */
    protected void onBackRequested() {
        finishCallback();
        resultDispatcher.dispatchResult(
                new LoginResultHandler.CloseViewResult(), webRequest.getCallback()
        );
    }

    @Override
    public final void alert(String content) {
        AlertPresenter.AlertBuilder.cancelableScrollDialog(
                activity, content, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null
        ).show();
    }

    @Override
    public void closeWindow() {
        finishCallback();
        resultDispatcher.dispatchResult(
                new LoginResultHandler.CloseViewResult(), webRequest.getCallback()
        );
    }

    @Override
    public void getSDKToken() {
        // An empty string is sent when there is no login or no access token.
        String sdkToken = userInfo != null && !TextUtils.isEmpty(userInfo.accessToken) ? userInfo.accessToken : "";
        // Passes the token to the page by running the bridge's setSdkToken function inside the web
        // view.
        String url = "javascript:NMOJSBridge.Common.setSdkToken(\"" + sdkToken + "\");";
        Logging.log("QA", "getSDKToken");
        webView.loadUrl(url);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 12 go to resultDispatcher; results for other codes are
        // handled by the superclass alone.
        if (12 == requestCode) {
            resultDispatcher.handleIntentResult(data, webRequest.getCallback());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first steps through the web history; only when there is nothing to go back to does
        // it close the screen. Returning true keeps the activity from handling back itself.
        if (webView.canGoBack())
            webView.goBack();
        else {
            finishCallback();
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CloseViewResult(), webRequest.getCallback());
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = activity.getIntent();
        try {
            webRequest = (HandlerArgs.AccountRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // Either a missing request or an empty url ends the screen before any layout is set.
        if (null == webRequest || TextUtils.isEmpty(webRequest.url)) {
            finishCallback();
            // The callback is null when the request itself could not be read.
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.CloseViewResult(), null == webRequest ? null : webRequest.getCallback());
            return;
        }

        // Without a session id, userInfo stays null and the page gets an empty SDK token.
        if (!TextUtils.isEmpty(webRequest.sessionId))
            userInfo = new ProviderRegistry(
                    activity, webRequest.sessionId
            ).getLoginProvider().getLoginInfo();

        activity.setContentView(R.layout.netease_mpay_oversea__web);
        // A boolean resource marks landscape layouts; only these get the height adjuster.
        if (activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            heightAdjuster = ScreenHeightAdjuster.attach(activity);
        }

        progressBar = activity.findViewById(R.id.netease_mpay_oversea__webview_progress);
        TitleBarView titleBarView = activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarView.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        // The close button goes through onBackRequested, so a subclass that overrides it changes
        // both this button and nothing else.
        titleBarView.setBackAction(
                new ViewUtils.ThrottledClickListener() {
                    @Override
                    protected void onSafeClick(View v) {
                        onBackRequested();
                    }
                }, ""
        );
        webView = activity.findViewById(R.id.netease_mpay_oversea__webview);
        // The first Config flag is true unless the orientation resource equals portrait. The
        // pending accounts come from the current login response, and passing this makes the
        // handler receive every page callback below.
        webView.regist(
                activity,
                new Config(
                        activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                        "a1.19.4",
                        SdkConfig.isRefreshing
                ),
                MpayLoginManager.getInstance().getLoginResponse().pendingAccounts,
                this
        );
        webView.requestFocus();
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // The URL is loaded only after the listener is registered, and subclasses may replace it
        // through resolveUrl.
        webView.loadUrl(resolveUrl(webRequest.url));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (heightAdjuster != null)
            heightAdjuster.detach();

        // The pending callback is also confirmed when the activity is destroyed without passing
        // through one of the close paths.
        finishCallback();
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Logging.log("QA", "onError:\ncode:" + errorCode + "\nmessage:" + errorMessage);
        String reason = TextUtils.isEmpty(errorMessage) ? activity.getString(R.string.netease_mpay_oversea__user_center_login_error) : errorMessage;
        ApiError error = new ApiError(errorCode, reason);
        try {
            throwApiError(error);
        } catch (ApiCallException internalError) {
            int code = ErrorUtils.getErrorCode(internalError);
            if (ErrorUtils.isSuccessCode(code)) {
                finishCallback();
                resultDispatcher.dispatchResult(
                        new LoginResultHandler.LogoutResult(webRequest.scene, error),
                        webRequest.getCallback()
                );
            } else if (104 == code) {
                // No result is dispatched on this path and the screen stays open; dismissing the
                // alert starts a silent task for the same session and scene with no callback.
                AlertPresenter.AlertBuilder.forApiError(
                        activity, error, new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runSilentTask(
                                        activity,
                                        new HandlerArgs.CallbackRequest(
                                                webRequest.sessionId, webRequest.scene, null
                                        )
                                );
                            }
                        }
                ).show();
            } else {
                finishCallback();
                resultDispatcher.dispatchResult(
                        new LoginResultHandler.CancelResult(webRequest.scene, error),
                        webRequest.getCallback()
                );
            }
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

    }

    @Override
    public void onProgress(int progress) {
        Logging.log("QA", "onProgress " + progress);
        if (progressBar != null) {
            // Progress of 80 or more hides the bar; a lower value shows it again if hidden and
            // sets it, so 45 shows the bar at 45 and 80 hides it.
            if (progress >= 80) {
                //隐藏进度条
                progressBar.setVisibility(View.GONE);
            } else {
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
            }
        }

    }

    @Override
    public final void onReady() {
        Logging.log("QA", "onReady");
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!activity.isFinishing() && !TextUtils.isEmpty(failingUrl)) {
            if (!failingUrl.startsWith(SdkConfig.activeHost)) {
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Logging.log("QA", "onReceivedTitle:" + title);
        // An empty title leaves the title bar unchanged.
        if (!TextUtils.isEmpty(title)) {
            ((TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar)).setTitle(
                    title
            );
        }
    }

    @Override
    public void onUserLogin(String userInfo) {
        Logging.log("QA", "onUserLogin");
        LoginResponse response;
        response = BaseLoginRequest.fromJsonString(userInfo);
        if (null != response) {
            LoginType loginType = LoginType.UNKNOWN;
            if (null != response.accountTypes && !response.accountTypes.isEmpty())
                loginType = response.accountTypes.get(0);

            LoginInfo previous = new ProviderRegistry(
                    activity, webRequest.sessionId
            ).getLoginProvider().getLoginInfo();
            // The builder is linked to the login that was stored before this one is saved over it.
            LoginInfo account = new LoginInfo.Builder(
                    response.userId, response.avatarUrl, response.accountName, response.token,
                    loginType, response.gameId, response.accountTypes
            ).setPrevious(previous).setRequestType(webRequest.scene).build();

            new ProviderRegistry(
                    activity, webRequest.sessionId
            ).getLoginProvider().saveLoginInfo(account);

            // The device record is read after the save, and its key goes into the success result.
            ExtendedRecord device = new ProviderRegistry(
                    activity, webRequest.sessionId
            ).getDeviceProvider().getRecord();

            finishCallback();
            resultDispatcher.dispatchResult(
                    new LoginResultHandler.LoginSuccessResult(
                            webRequest.scene, device.key,
                            account.uid, account.channel, account.loginName, account.supportedChannels
                    ),
                    webRequest.getCallback()
            );
        } else {
            AlertPresenter.AlertBuilder.toast(
                    activity, activity.getString(R.string.netease_mpay_oversea__user_center_login_error)
            ).show();
        }
    }

    @Override
    public void onVerify(String userInfo) {
        // Only PendingCallbackRequest reacts: the page's data is submitted to the taken callback
        // instead of confirming it, and the activity finishes. For other requests the call is
        // ignored.
        if (webRequest instanceof HandlerArgs.PendingCallbackRequest) {
            BlockingAlertHandler.AlertCallback callback = ((HandlerArgs.PendingCallbackRequest) webRequest).takeCallback();
            if (callback != null) {
                callback.onSubmit(userInfo);
            }
            activity.finish();
        }
    }

    @Override
    public void saveToClipboard(String content) {
        // The copy's success is reported back to the page as a boolean through setCopyStatus.
        boolean status = ClickableTextViewUtils.copy(activity, content);
        String url = "javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + status + ");";
        webView.loadUrl(url);

    }

    @Override
    public void screenShot() {
        ScreenshotResult result = takeScreenshot(webView);
        Logging.log("QA", "screenshot:" + result.saved + ",path = " + result.path);
        // The page gets the saved flag and the path in quotes.
        String url = "javascript:NMOJSBridgeCommon.prototype.setSavedStatus(" + result.saved + ", \"" + result.path + "\");";
        webView.loadUrl(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the web view load every URL itself.
        return false;
    }

    @Override
    public final void toast(String content) {
        AlertPresenter.AlertBuilder.toast(
                activity, content
        ).show();
    }
}
