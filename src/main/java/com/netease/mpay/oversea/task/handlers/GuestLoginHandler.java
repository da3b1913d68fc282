/*
 * Runs a guest login inside the SDK activity and hands the outcome to the caller's callback
 * through resultDispatcher. launch packs the request and a create-new-guest flag into an intent,
 * and onCreate reads them back. Unless a new guest is wanted, onCreate then loads the stored login
 * info for the session and picks one of two flow stages, whose start runs GuestLoginTask. The task
 * callback forwards to whatever stage sits in loginStage at that moment. On error code 100 with
 * bound channel types, a stage moves on to that channel's login instead of cancelling: the default
 * stage asks first through an alert, and the bind-first stage launches it at once.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.task.TaskLauncher;
import com.netease.mpay.oversea.task.handlers.flow.FlowListener;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.AlertPresenter;

import java.util.ArrayList;

/**
 * The inner stage classes read and share this handler's fields (request, session, stored account,
 * activity), so onCreate must fill them before any stage runs.
 */
public class GuestLoginHandler extends ActivityHandler {

    /**
     * Read from the "data" extra in onCreate; its loginType and callback go into every result
     * dispatched after that.
     */
    private HandlerArgs.CallbackRequest loginParams;
    /**
     * When true, onCreate skips the stored account, so account stays null and each task gets a
     * null email.
     */
    private boolean createNewGuest = false;
    /**
     * Copied from the request; every GuestLoginTask and every follow-up channel request is built
     * with it.
     */
    private String sessionId;
    /**
     * Stored login info for the session, or null when a new guest is wanted or nothing is stored;
     * a non-null account with an empty accessToken steers both the stage choice and the branches
     * in start.
     */
    private com.netease.mpay.oversea.storage.model.LoginInfo account;
    /**
     * Set once in onCreate before start, because taskCallback dereferences it when the task
     * reports back.
     */
    private FlowListener loginStage;

    // Forwards the guest login task results to the current login stage.
    private com.netease.mpay.oversea.task.AccountTask.TaskCallback taskCallback = new com.netease.mpay.oversea.task.AccountTask.TaskCallback() {
        @Override
        public void onResult(String accessToken,com.netease.mpay.oversea.task.modules.response.LoginResponse response,boolean isGuest) {
            loginStage.onLoginSuccess(accessToken,response,isGuest);
        }

        @Override
        public void onError(int errorCode, ApiError error) {
            loginStage.onError(errorCode,error);
        }
    };

    public GuestLoginHandler(Activity instance) {
        super(instance);
    }

    /**
     * The extra keys "data" and "create_new_guest" must match the ones onCreate reads.
     */
    public static void launch(Activity instance, boolean createNewGuest, HandlerArgs.CallbackRequest loginRequest) {
        Intent dataIntent = new Intent();
        dataIntent.putExtra("data", loginRequest);
        dataIntent.putExtra("create_new_guest", createNewGuest);
        MpayActivity.launchGuestLogin(instance, dataIntent);
    }

    /**
     * Maps each integer to a LoginType with fromValue, keeping the server's order and size, so the
     * handlers below act on the first recognised entry in that order.
     */
    private ArrayList<com.netease.mpay.oversea.storage.model.LoginType> convertBoundTypes(ArrayList<Integer> boundTypes) {
        ArrayList<com.netease.mpay.oversea.storage.model.LoginType> realBoundTypes = new ArrayList<>();
        for(int i=0;i<boundTypes.size();i++) {
            realBoundTypes.add(com.netease.mpay.oversea.storage.model.LoginType.fromValue(boundTypes.get(i).intValue()));
        }
        return realBoundTypes;
    }

    @Override
    public boolean onBackPressed() {
        // Back always ends the flow as a cancel for the request's scene; returning true reports
        // the press as handled here.
        resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType), loginParams.getCallback());
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = activity.getIntent();
        try {
            // A bad or unreadable extra is only logged, and loginParams stays null for the check
            // below.
            loginParams = (HandlerArgs.CallbackRequest) intent.getSerializableExtra("data");
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        if(loginParams == null || !(loginParams instanceof HandlerArgs.CallbackRequest)) {
            // There is no request to take a scene or callback from, so the cancel uses the LOGIN
            // scene and a null callback, and no stage is started.
            resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN), null);
            return;
        } else {
            // The flag is read only once a valid request exists.
            createNewGuest = intent.getBooleanExtra("create_new_guest", false);
        }
        sessionId = loginParams.sessionId;
        // Only reads stored info when reusing; for example, with createNewGuest true, account is
        // null and start later passes a null email.
        account = createNewGuest ? null : new ProviderRegistry(activity,loginParams.sessionId).getLoginProvider().getLoginInfo();
        // The bind-first stage needs all three: a stored account, an empty access token, and
        // SdkConfig.isSpeedTestEnabled; a stored token-less account with the flag off still gets
        // DefaultLoginHandler.
        if(account != null && TextUtils.isEmpty(account.accessToken) && SdkConfig.isSpeedTestEnabled) {
            loginStage = new BindFirstLoginHandler(loginParams.loginType);
        } else {
            loginStage = new DefaultLoginHandler(loginParams.loginType);
        }
        // loginStage is assigned above before this call, since the task may report through
        // taskCallback.
        loginStage.start();
    }

    /**
     * Chooses the email and options for GuestLoginTask from the scene and stored account, then
     * turns the task's result into a success, a channel redirect or a cancel.
     */
    public class DefaultLoginHandler implements FlowListener {
        /**
         * Scene given at construction; start compares it and getScene returns it.
         */
        private com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene loginType;
        public DefaultLoginHandler(com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene loginType) {
            this.loginType = loginType;
        }

        @Override
        public void start() {
            // Switching accounts ignores any stored account: the task gets a null email and true
            // as its fourth argument, the only place that argument is true.
            if(com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.SWITCH_ACCOUNT == loginType) {
                new com.netease.mpay.oversea.task.GuestLoginTask(activity, sessionId,
                        null, true, taskCallback).execute();
                return;
            }
            // A stored account without a token, outside LOGIN_BIND, may reuse its email, possibly
            // after asking the user.
            if(account != null && TextUtils.isEmpty(account.accessToken) && com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN_BIND != loginType){
                // The message text comes from the login response MpayLoginManager currently holds,
                // not from the stored account.
                String accountName = MpayLoginManager.getInstance().getLoginResponse().accountInfo.description;
                // With no text to show, the stored email is reused without asking.
                if(TextUtils.isEmpty(accountName)) {
                    new com.netease.mpay.oversea.task.GuestLoginTask(activity, sessionId,
                            account.email, false,taskCallback).execute();
                } else {
                    // Confirm reruns the task with the stored email; cancel runs it with a null
                    // email, so only one task starts per choice.
                    AlertPresenter.AlertBuilder.dialog(activity, accountName,
                            activity.getString(R.string.netease_mpay_oversea__confirm_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new com.netease.mpay.oversea.task.GuestLoginTask(activity, sessionId,
                                            account.email, false, taskCallback).execute();
                                }
                            },
                            activity.getString(R.string.netease_mpay_oversea__confirm_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new com.netease.mpay.oversea.task.GuestLoginTask(activity, sessionId,
                                            null, false, taskCallback).execute();
                                }
                            }, null).show();
                }
            } else {
                // Reached when there is no stored account, the account has a token, or the scene
                // is LOGIN_BIND; the email is the stored one if any, else null.
                new com.netease.mpay.oversea.task.GuestLoginTask(activity, sessionId,
                        account != null ? account.email : null,
                        false, taskCallback).execute();
            }
        }

        @Override
        public void onLoginSuccess(String accessToken, com.netease.mpay.oversea.task.modules.response.LoginResponse response, boolean isGuest) {
            // The channel is always LoginType.GUEST whatever isGuest says; the token comes from
            // the task, while user id, name and types come from the response.
            resultDispatcher.dispatchResult(new LoginResultHandler.LoginSuccessResult(loginParams.loginType,accessToken,response.userId,com.netease.mpay.oversea.storage.model.LoginType.GUEST,response.accountName,response.accountTypes),loginParams.getCallback());
        }

        @Override
        public void onError(int errorCode, ApiError error) {
            // Only code 100 is tried against the bound types; any other code, or a false return,
            // cancels with the error attached. For example, code 100 with one unrecognised type
            // sets the reason text, returns false and cancels with that reason.
            if(errorCode != 100 || !handleBoundTypes(error)) {
                resultDispatcher.dispatchResult(new LoginResultHandler.CancelResult(loginParams.loginType, error), loginParams.getCallback());
            }
        }

        @Override
        public com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene getScene() {
            return loginType;
        }

        /**
         * Walks the converted types in order. The first recognised one shows an alert for the
         * error and returns true at once; the channel login starts only when the alert reports a
         * result. Each follow-up request reuses the session and the original callback with the
         * LOGIN scene, so the result reaches the caller from that task, not from here.
         */
        protected boolean handleBoundTypes(ApiError error) {
            // An empty list skips the loop and returns false, which leads to a cancel in onError.
            if(error.boundTypes.size() > 0) {
                for(com.netease.mpay.oversea.storage.model.LoginType boundType:convertBoundTypes(error.boundTypes)) {
                    if(boundType == com.netease.mpay.oversea.storage.model.LoginType.FACEBOOK) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runFacebookLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                // The guest screen closes after the channel task is launched,
                                // because the channel task now owns the callback.
                                finishActivity();
                            }
                        }).show();
                        // Returning true keeps onError from dispatching a cancel while the alert
                        // is still open.
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.GOOGLE) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runGoogleLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.TWITTER) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runTwitterLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.LINE) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runLineLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.LINE_GAME) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runLineGameLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.DMM) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runDmmLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.AMAZON) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                TaskLauncher.runAmazonLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.STEAM) {
                        AlertPresenter.AlertBuilder.forApiError(activity,error,new AlertPresenter.Callback() {
                            @Override
                            public void onResult() {
                                // Steam goes through the notice task that needs the Steam login
                                // URL, so it takes an AccountRequest instead of a CallbackRequest.
                                TaskLauncher.runSteamLoginTask(activity,new HandlerArgs.AccountRequest(sessionId,
                                        com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN,
                                        MpayLoginManager.getInstance().getLoginResponse().getSteamId(),
                                        null,
                                        loginParams.getCallback()));
                                finishActivity();
                            }
                        }).show();
                        return true;
                    } else {
                        // The reason is overwritten so that, if nothing later in the list matches,
                        // the cancel in onError shows the unknown-type text.
                        error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);
                        continue;
                    }
                }
            }
            // Also reached when the list is non-empty but no entry is recognised.
            return false;
        }
    }

    // Goes straight to the bound channel's login without asking first.
    class BindFirstLoginHandler extends DefaultLoginHandler {
        public BindFirstLoginHandler(com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene loginType) {
            super(loginType);
        }

        @Override
        protected boolean handleBoundTypes(ApiError error) {
            if(error.boundTypes.size() > 0) {
                for(com.netease.mpay.oversea.storage.model.LoginType boundType:convertBoundTypes(error.boundTypes)) {
                    if(boundType == com.netease.mpay.oversea.storage.model.LoginType.FACEBOOK) {
                        TaskLauncher.runFacebookLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.GOOGLE) {
                        TaskLauncher.runGoogleLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.TWITTER) {
                        TaskLauncher.runTwitterLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.LINE) {
                        TaskLauncher.runLineLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.LINE_GAME) {
                        TaskLauncher.runLineGameLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.STEAM) {
                        TaskLauncher.runSteamLoginTask(activity,new HandlerArgs.AccountRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN,
                                MpayLoginManager.getInstance().getLoginResponse().getSteamId(),
                                null,
                                loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.DMM) {
                        TaskLauncher.runDmmLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else if(boundType == com.netease.mpay.oversea.storage.model.LoginType.AMAZON) {
                        TaskLauncher.runAmazonLoginTask(activity,new HandlerArgs.CallbackRequest(sessionId,
                                com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene.LOGIN, loginParams.getCallback()));
                        finishActivity();
                        return true;
                    } else {
                        // The loop goes on to the next entry; if none matches, the method returns
                        // false with this reason set.
                        error.reason = activity.getString(R.string.netease_mpay_oversea__login_unknown_type);
                    }
                }
            }
            return false;
        }
    }

}
