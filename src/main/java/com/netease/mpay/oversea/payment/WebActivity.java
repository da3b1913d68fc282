/*
 * Runs a payment page in a WebViewEx inside a host Activity. launch packs the payment parameters
 * under the "data" extra. onCreate reads them back, loads the signed-in session when a session id
 * is given, sets up the title bar and web view, and loads request.orderId as the page URL. The web
 * view calls back through the WebViewExListener methods here, which answer page requests by
 * injecting JavaScript. The close button, closeWindow, back with no history left, and onError all
 * end in cancelPayment, which reports code 2003 to the payment callback and finishes the activity.
 */
package com.netease.mpay.oversea.payment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.support.LoginExpiredException;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.handlers.ActivityHandler;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.handlers.ScreenHeightAdjuster;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.ClickableTextViewUtils;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.web.WebViewExListener;
import com.netease.mpay.oversea.widget.AlertPresenter;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

public class WebActivity extends ActivityHandler implements WebViewExListener {
    /**
     * Read from the intent in onCreate, and null if the extra is missing or the cast fails. In
     * that case cancelPayment skips the callback.
     */
    protected HandlerArgs.PaymentParams request;
    protected WebViewEx webView;
    protected ProgressBar progressBar;


    /**
     * Set only for landscape layouts; onDestroy detaches it when it is present.
     */
    protected ScreenHeightAdjuster helper;
    /**
     * Login info for request.sessionId, or null when no session id was given; getSDKToken reads
     * its access token.
     */
    protected LoginInfo session;

    public WebActivity(Activity act) {
        super(act);
    }

    public static void launch(Activity activity, HandlerArgs.PaymentParams data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        MpayActivity.launchPaymentWeb(activity, intent);
    }

    /**
     * Reports 2003 only when both the request and its callback exist, but finishes the activity in
     * every case.
     */
    private void cancelPayment() {
        if(request != null) {
            PaymentCallback cb = request.getCallback();
            if(cb != null) {
                cb.onPaymentFinish(2003);
            }
        }
        activity.finish();
    }

    /**
     * Hook for the title bar close button; subclasses may override it instead of cancelling.
     */
    protected void onCloseRequested() {
        cancelPayment();
    }

    /**
     * The base version throws for every error, wrapping it in LoginExpiredException. onError
     * cancels the payment when an ApiCallException comes out of this method.
     */
    public void failWithError(ApiError e) throws ApiCallException {
        throw new LoginExpiredException(e);
    }
    @Override
    public final void alert(String text) {
        AlertPresenter.AlertBuilder.cancelableScrollDialog(activity, text, activity.getString(R.string.netease_mpay_oversea__confirm_sure), null).show();
    }

    @Override
    public void closeWindow() {
        cancelPayment();
    }

    @Override
    public void getSDKToken() {
        String token = "";
        if (session != null && !TextUtils.isEmpty(session.accessToken)) {
            token = session.accessToken;
        }
        StringBuilder builder = new StringBuilder();
        // Calls the page's setSdkToken with the access token in double quotes, or with an empty
        // string when there is no session or token.
        builder.append("javascript:NMOJSBridge.Common.setSdkToken").append("(\"").append(token).append("\");");
        Logging.log("QA", "getSDKToken");
        webView.loadUrl(builder.toString());
    }




    /**
     * Always consumes the back press. It steps back through the web history while any remains, and
     * cancels the payment only once none is left.
     */
    @Override
    public boolean onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            cancelPayment();
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = activity.getIntent();
        try {
            request = (HandlerArgs.PaymentParams) intent.getSerializableExtra("data");
        }catch (Exception e){
            Logging.logStackTrace(e);
        }


        // Without parameters or an order id there is nothing to load, so the payment is cancelled
        // before any view is built.
        if(request == null || TextUtils.isEmpty(request.orderId)) {
            cancelPayment();
            return;
        }
        if (!TextUtils.isEmpty(request.sessionId)) {
            ProviderRegistry providers = new ProviderRegistry(activity, request.sessionId);
            session = providers.getLoginProvider().getLoginInfo();
        }
        activity.setContentView(R.layout.netease_mpay_oversea__web);
        if(activity.getResources().getBoolean(R.bool.netease_mpay_oversea__orientation_landscape)) {
            helper = ScreenHeightAdjuster.attach(activity);
        }

        this.progressBar = (ProgressBar)activity.findViewById(R.id.netease_mpay_oversea__webview_progress);

        TitleBarView title = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        title.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        title.setBackAction(new ViewUtils.ThrottledClickListener() {
            @Override
            protected void onSafeClick(View v) {
                WebActivity.this.onCloseRequested();
            }
        }, "");

        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);

        // Any configured orientation other than portrait counts as landscape in the web view
        // config.
        boolean isLandscape = activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Passes this handler as the WebViewExListener that receives the callbacks below, before
        // the order page starts loading.
        webView.regist(activity, new Config(isLandscape, "a1.19.4", SdkConfig.isRefreshing),
                MpayLoginManager.getInstance().getLoginResponse().pendingAccounts, this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(request.orderId);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(helper != null) {
            helper.detach();
        }
    }

    @Override
    public void onError(int errorCode, String detail) {
        Logging.log("QA", "onError:\n" + "code:" + errorCode + "\nmessage:" + detail);
        // An empty detail is replaced by a generic error string before it is wrapped in an
        // ApiError.
        if (TextUtils.isEmpty(detail)) {
            detail = activity.getString(R.string.netease_mpay_oversea__user_center_login_error);
        }
        ApiError e = new ApiError(errorCode, detail);
        try {
            failWithError(e);
        } catch (ApiCallException ex) {
            cancelPayment();
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
    }

    @Override
    public void onPageStarted(WebView webView, String s, Bitmap bitmap) {

    }

    @Override
    public void onProgress(int i) {
        Logging.log("QA", "onProgress " + i);
        // At 80 percent or more the bar is hidden before the page completes. Below that it is
        // shown again if hidden and set to i, so 45 shows 45 and 85 hides the bar.
        if (this.progressBar != null) {
            if (i >= 80) {
                this.progressBar.setVisibility(View.GONE);
            } else {
                if (this.progressBar.getVisibility() == View.GONE)
                    this.progressBar.setVisibility(View.VISIBLE);
                this.progressBar.setProgress(i);
            }
        }
    }

    @Override
    public final void onReady() {
        Logging.log("QA", "onReady");
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, final String failingUrl) {
        if (!activity.isFinishing() && !TextUtils.isEmpty(failingUrl)) {
            if (!failingUrl.startsWith(SdkConfig.activeHost)) {
                return;
            }
        }
    }

    @Override
    public void onReceivedTitle(WebView webView, String title) {
        Logging.log("QA", "onReceivedTitle:" + title);
        // Keeps the previous title when the page reports an empty one.
        if (!TextUtils.isEmpty(title)) {
            TitleBarView titleBar = (TitleBarView) activity.findViewById(R.id.netease_mpay_oversea__title_bar);
            titleBar.setTitle(title);
        }
    }

    @Override
    public void onUserLogin(String account) {

    }

    @Override
    public void onVerify(String uinCookie) {

    }

    @Override
    public void saveToClipboard(String str) {
        boolean isSuccess = ClickableTextViewUtils.copy(activity, str);
        // Sends the copy result back to the page as a true or false argument.
        String callbackUrl = "javascript:NMOJSBridgeCommon.prototype.setCopyStatus(" + isSuccess + ");";
        webView.loadUrl(callbackUrl);
    }

    @Override
    public void screenShot() {

    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        boolean handled = false;
        // URLs starting with this scheme prefix are handed to another app through ACTION_VIEW. If
        // no app can take the URL, the caught exception returns false, so the web view tries to
        // load it itself.
        if (!TextUtils.isEmpty(url) && url.startsWith("alipay")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                handled = true;
            } catch (Exception e) {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final void toast(String text) {
        AlertPresenter.AlertBuilder.toast(activity, text).show();
    }
}
