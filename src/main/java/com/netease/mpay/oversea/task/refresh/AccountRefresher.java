/*
 * Refreshes a stored account's server login in the background. refresh starts a thread that asks
 * AuthDispatcher to re-authenticate the account. On success, and only for auto-login accounts,
 * dispatchRefresh picks a login task by channel and runs it with scene REFRESH. Results are only
 * logged, except error type 2007, which turns auto-login off and saves the account.
 * taskCallback.sessionId is passed wherever the tasks and ProviderRegistry take a game id.
 */
package com.netease.mpay.oversea.task.refresh;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.oauth.AuthCallback;
import com.netease.mpay.oversea.oauth.AuthDispatcher;
import com.netease.mpay.oversea.task.AccountTask;
import com.netease.mpay.oversea.task.AmazonAuthTask;
import com.netease.mpay.oversea.task.FacebookAuthTask;
import com.netease.mpay.oversea.task.GoogleAuthTask;
import com.netease.mpay.oversea.task.GuestLoginTask;
import com.netease.mpay.oversea.task.LoginTask;
import com.netease.mpay.oversea.task.TwitterTask;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.tools.Logging;

public class AccountRefresher {

    protected Activity activity;
    protected HandlerArgs.CallbackRequest taskCallback;
    protected LoginInfo account;

    public AccountRefresher(Activity activity, HandlerArgs.CallbackRequest taskCallback,
                            LoginInfo account) {
        this.activity = activity;
        this.taskCallback = taskCallback;
        this.account = account;
    }

    /**
     * For Google, Facebook, Twitter, Line, Line Game and Amazon accounts, the channel must also be
     * bound on MpayLoginManager's current login response. A guest account needs a non-empty email.
     * An unbound channel, a guest without an email, or any other channel starts no task, so the
     * callback is never called.
     */
    @Nullable
    private void dispatchRefresh(String name, String token,AccountTask.TaskCallback callback) {
        if (account.channel.equals(LoginType.GOOGLE) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.GOOGLE)) {
            new GoogleAuthTask(activity, taskCallback.sessionId,
                    token,account.uid,null,null,BaseApiRequest.Scene.REFRESH,callback).execute();
        } else if (account.channel.equals(LoginType.FACEBOOK) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.FACEBOOK)) {
            new FacebookAuthTask(activity, taskCallback.sessionId,
                    name,token,null,null,BaseApiRequest.Scene.REFRESH,account.uid,false,callback).execute();
        } else if (account.channel.equals(LoginType.TWITTER) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.TWITTER)) {
            // token fills TwitterTask's authCode slot and account.uid its clientId slot. With a
            // null access token and open id, its token-pair flag is false, and REFRESH makes its
            // second flag false as well.
            new TwitterTask(activity, taskCallback.sessionId,
                    token,account.uid,null,null,BaseApiRequest.Scene.REFRESH,callback).execute();
        } else if (account.channel.equals(LoginType.LINE) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE)) {
            // LINE and LINE_GAME share LoginTask and differ only in the LoginType passed.
            new LoginTask(activity, taskCallback.sessionId,
                    token,LoginType.LINE,null,null,BaseApiRequest.Scene.REFRESH,account.uid,false,callback).execute();
        } else if (account.channel.equals(LoginType.LINE_GAME) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE_GAME)) {
            new LoginTask(activity, taskCallback.sessionId,
                    token,LoginType.LINE_GAME,null,null,BaseApiRequest.Scene.REFRESH,account.uid,false,callback).execute();
        } else if (account.channel.equals(LoginType.AMAZON) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.AMAZON)) {
            new AmazonAuthTask(activity, taskCallback.sessionId,token,null,null,BaseApiRequest.Scene.REFRESH,account.uid,false,callback).execute();
        } else if (account.channel.equals(LoginType.GUEST) && account != null && !TextUtils.isEmpty(account.email)) {
            new GuestLoginTask(activity, taskCallback.sessionId,account.email,BaseApiRequest.Scene.REFRESH,false,callback).execute();
        }
    }

    public void refresh() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Channel re-authentication starts from the new thread; a failure here is only
                // logged.
                AuthDispatcher.startAuth(activity, account, new AuthCallback() {
                    @Override
                    public void onFailure(int opCode) {
                        Logging.log("refresh failed:" +
                                account.channel.name());
                    }

                    @Override
                    public void onSuccess(String name, String token) {
                        // For accounts without auto-login, the fresh name and token are dropped
                        // and no server refresh happens.
                        if (account.autoLogin) {
                            dispatchRefresh(name, token, new AccountTask.TaskCallback() {
                                @Override
                                public void onError(int type, ApiError error) {
                                    Logging.log("refresh failed, code:" +
                                            type);
                                    // Type 2007 switches auto-login off on the in-memory account
                                    // and saves it through a new ProviderRegistry. Later refresh
                                    // calls then stop after re-authentication.
                                    if (type == 2007) {
                                        account.autoLogin = false;
                                        new ProviderRegistry(activity,
                                                taskCallback.sessionId).getLoginProvider().saveLoginInfo(account);
                                    }
                                }

                                @Override
                                public void onResult(String message, LoginResponse loginResponse, boolean cached) {
                                    Logging.log("refresh success, uid:" +
                                            loginResponse.userId);
                                }
                            });
                        }
                    }
                });
            }
        }).start();
    }

}
