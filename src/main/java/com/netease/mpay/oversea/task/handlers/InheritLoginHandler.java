/*
 * Shows a web page for inheriting an account, then stores and reports the account the page logs in
 * with. launch passes InheritLoginParams as the "data" extra, and onCreate reads it back as an
 * AccountRequest. onCreate then sets up the layout and title bar and loads the page only when the
 * current login response has INHERIT bound; otherwise it ends through finishWithResult. The page's
 * login arrives in onUserLogin as a JSON string. The parsed account is saved for the session, and
 * a success result is dispatched only after the user confirms the success dialog.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.request.BaseLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.web.Config;
import com.netease.mpay.oversea.web.WebViewEx;
import com.netease.mpay.oversea.widget.AlertPresenter;
import com.netease.mpay.oversea.widget.ConfirmInputDialog;
import com.netease.mpay.oversea.widget.TitleBarView;
import com.netease.mpay.oversea.widget.ViewUtils;

public class InheritLoginHandler extends WebPageHandler {


    /**
     * Scene reported when the flow ends as a cancel.
     */
    private static final com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene INHERIT_LOGIN_TYPE = com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.INHERIT_LOGIN;

    public InheritLoginHandler(Activity activity) {
        super(activity);
    }

    public static void launch(Activity instance, HandlerArgs.InheritLoginParams loginRequest) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("data", loginRequest);
        MpayActivity.launchInheritLogin(instance, dataIntent);
    }

    /**
     * With a callback, closing counts as a CloseViewResult for it; without one, a CancelResult
     * with the inherit scene is dispatched with the null callback.
     */
    protected void finishWithResult() {
        if(webRequest.getCallback() != null){
            resultDispatcher.dispatchResult(new LoginResultHandler.CloseViewResult(), webRequest.getCallback());
        } else {
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(INHERIT_LOGIN_TYPE),webRequest.getCallback());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        try {
            // A bad extra is only logged; webRequest then stays null and the check below finishes
            // the activity.
            webRequest = (HandlerArgs.AccountRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        // The request's url is loaded later. Without it the activity finishes and
        // nothing is dispatched.
        if(webRequest == null || TextUtils.isEmpty(webRequest.url)) {
            resultDispatcher.finishActivity();
            return;
        }

        // userInfo is filled only for a non-empty session id and otherwise keeps its prior value.
        if(!TextUtils.isEmpty(webRequest.sessionId)) {
            userInfo = new ProviderRegistry(activity,webRequest.sessionId).getLoginProvider().getLoginInfo();
        }
        // The title is always overwritten with the inherit label, whatever the caller
        // passed.
        webRequest.title = activity.getString(R.string.netease_mpay_oversea__inherit);
        activity.setContentView(R.layout.netease_mpay_oversea__web);
        heightAdjuster = ScreenHeightAdjuster.attach(activity);
        progressBar = (ProgressBar)activity.findViewById(R.id.netease_mpay_oversea__webview_progress);
        TitleBarView titleBarView = (TitleBarView)activity.findViewById(R.id.netease_mpay_oversea__title_bar);
        titleBarView.setReturnStyle(TitleBarView.ReturnStyle.CLOSE);
        // The throttled listener guards against repeated taps, and each close goes through
        // finishWithResult.
        titleBarView.setBackAction(new ViewUtils.ThrottledClickListener() {
            @Override
            protected void onSafeClick(View view) {
                finishWithResult();
            }
        },activity.getString(R.string.netease_mpay_oversea__inherit));
        // The page loads only if the current login response reports INHERIT as bound; otherwise
        // the screen ends as a close or cancel at once.
        if(MpayLoginManager.getInstance().getLoginResponse().isAccountBound(com.netease.mpay.oversea.storage.model.LoginType.INHERIT)) {
            loadInheritPage();
        } else {
            finishWithResult();
        }
    }

    protected void loadInheritPage() {
        webView = (WebViewEx) activity.findViewById(R.id.netease_mpay_oversea__webview);
        // Any configured orientation other than portrait counts as landscape for the page config.
        boolean isLandscape = activity.getResources().getInteger(R.integer.netease_mpay_oversea__screen_orientation) != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        Config config = new Config(isLandscape, "a1.19.4", SdkConfig.isRefreshing);
        // The web view gets the pending accounts from the current login response and this handler.
        webView.regist(activity, config, MpayLoginManager.getInstance().getLoginResponse().pendingAccounts,this);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        com.netease.mpay.oversea.storage.model.LoginInfo loginInfo = new ProviderRegistry(activity,webRequest.sessionId).getLoginProvider().getLoginInfo();
        // The cast holds only for extras built by launch. The confirmation is shown only when
        // autoLogin is set and the stored account is a guest; its warning text depends on whether
        // that guest has an access token.
        if(((HandlerArgs.InheritLoginParams)webRequest).autoLogin && loginInfo != null && loginInfo.channel == com.netease.mpay.oversea.storage.model.LoginType.GUEST) {

            String warnning = activity.getString(TextUtils.isEmpty(loginInfo.accessToken) ?
                    R.string.netease_mpay_oversea__switch_account_without_login_guest_warnning : R.string.netease_mpay_oversea__login_guest_switch_account_warnning);
            new ConfirmInputDialog(activity).showConfirmInputDialog(warnning, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming loads the page; declining ends the screen without loading it.
                    webView.loadUrl(webRequest.url);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishWithResult();
                }
            });
        } else {
            webView.loadUrl(webRequest.url);
        }
    }

    @Override
    public final void onUserLogin(String accountStr) {
        Logging.log("QA", "onUserLogin");
        // On a parse failure only a toast is shown, and the page stays open for another try.
        LoginResponse account = BaseLoginRequest.fromJsonString(accountStr);

        if(account == null) {
            AlertPresenter.AlertBuilder.toast(activity,activity.getString(R.string.netease_mpay_oversea__user_center_login_error)).show();
        } else {

            // Read before saveLoginInfo below replaces it, so the new record can carry it as its
            // previous info.
            LoginInfo previousInfo = new ProviderRegistry(activity,webRequest.sessionId).getLoginProvider().getLoginInfo();
            // The new record's channel is UNKNOWN. It keeps the previously stored info, and the
            // request's scene resolves the real channel from the bound ones.
            final LoginInfo loginInfo = new LoginInfo.Builder(account.userId,account.avatarUrl,
                    account.accountName,account.token,com.netease.mpay.oversea.storage.model.LoginType.UNKNOWN,account.gameId,account.accountTypes).setPrevious(previousInfo).
                    setRequestType(webRequest.scene).build();
            new ProviderRegistry(activity,webRequest.sessionId).getLoginProvider().saveLoginInfo(loginInfo);
            // The dialog can't be cancelled, so the success result is dispatched only through its
            // confirm button.
            AlertPresenter.AlertBuilder.nonCancelableScrollDialog(activity, activity.getString(R.string.netease_mpay_oversea__inherit_login_success),
                    activity.getString(R.string.netease_mpay_oversea__confirm_sure),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The token in the result is the device record's key, read at confirm
                            // time, not account.token.
                            ExtendedRecord record = new ProviderRegistry(activity,webRequest.sessionId).getDeviceProvider().getRecord();
                            resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(webRequest.scene,record.key,loginInfo.uid,loginInfo.channel,loginInfo.loginName,
                                    loginInfo.supportedChannels),webRequest.getCallback());
                        }
                    }).show();
        }
    }

}
