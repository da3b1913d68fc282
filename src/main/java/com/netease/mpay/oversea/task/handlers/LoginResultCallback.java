/*
 * Wraps an AccountTask result so that notices and account-switch side effects happen before the
 * subclass's handleResult. onResult is final and always goes through showNoticeThenHandle. A
 * non-empty response.sessionId is first shown as a non-cancelable dialog, and handleSwitchAccount
 * then either warns that a switch landed back on the same account or resets the saved network
 * config when the account changed. Finally handleResult is called. Whenever a dialog is shown,
 * handleResult runs only from that dialog's confirm click.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.NetworkConfig;
import com.netease.mpay.oversea.storage.SdkConfigProvider;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.widget.AlertPresenter;

public abstract class LoginResultCallback implements AccountTask.TaskCallback {

    private Activity activity;
    private BaseApiRequest.Scene requestType;
    private String channelName;
    /**
     * The uid of the account that was logged in when the task started; it may be null.
     */
    private String currentUserId;

    public LoginResultCallback(Activity activity, BaseApiRequest.Scene requestType, String channelName, String currentUserId) {
        this.activity = activity;
        this.requestType = requestType;
        this.channelName = channelName;
        this.currentUserId = currentUserId;
    }

    public abstract void handleResult(String accessToken, LoginResponse response, boolean isGuest);

    @Override
    public final void onResult(String accessToken, LoginResponse response, boolean isGuest) {
        showNoticeThenHandle(accessToken, response, isGuest);
    }

    private void showSameAccountWarning(final String accessToken, final LoginResponse response, final boolean isGuest) {
        // channelName fills the placeholder in the warning text.
        String notice = activity.getString(R.string.netease_mpay_oversea__switch_same_account_warning, channelName);
        String confirm = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
        AlertPresenter.AlertBuilder.nonCancelableScrollDialog(activity, notice, confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handleResult(accessToken, response, isGuest);
            }
        }).show();
    }

    private void handleSwitchAccount(final String accessToken, final LoginResponse response, final boolean isGuest) {
        // TextUtils.equals treats two nulls as equal, so a switch with no current uid that gets
        // back a null userId also counts as the same account.
        if (BaseApiRequest.Scene.SWITCH_ACCOUNT == requestType && TextUtils.equals(currentUserId, response.userId)) { // 切换帐号回到原帐号
            showSameAccountWarning(accessToken, response, isGuest);
        } else {
            // Example: a SWITCH_ACCOUNT to a different uid, or a LOGIN_BIND where uid "a" comes
            // back as "b", resets the config. A LOGIN never does, and neither does a LOGIN_BIND
            // that returns the same uid.
            if (BaseApiRequest.Scene.SWITCH_ACCOUNT == requestType
                    || (BaseApiRequest.Scene.LOGIN_BIND == requestType && !TextUtils.equals(currentUserId, response.userId))) { // 当前帐号有变化
                SdkConfigProvider configManager = new SdkConfigProvider(activity, MpayLoginManager.getInstance().getGameCode());
                NetworkConfig config = configManager.getNetworkConfig();
                // The reset config is saved under the current game code before handleResult runs,
                // so the handler already sees the cleared config.
                config.reset();
                configManager.save(config);
            }
            handleResult(accessToken, response, isGuest);
        }
    }

    public void showNoticeThenHandle(final String accessToken, final LoginResponse response, final boolean isGuest) {
        // A null or empty sessionId skips the dialog and goes straight on.
        if (!TextUtils.isEmpty(response.sessionId)) {
            String showing = response.sessionId;
            String confirm = activity.getString(R.string.netease_mpay_oversea__confirm_sure);
            AlertPresenter.AlertBuilder.nonCancelableScrollDialog(activity, showing, confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handleSwitchAccount(accessToken, response, isGuest);
                }
            }).show();
        } else {
            handleSwitchAccount(accessToken, response, isGuest);
        }
    }
}
