/*
 * Static entry points that start each login, account, error and payment flow by forwarding
 * straight to the matching handler or activity. No method keeps state or adds logic; each passes
 * its arguments through unchanged, so the behaviour lives in the handlers.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.payment.WebActivity;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.handlers.AmazonLoginHandler;
import com.netease.mpay.oversea.task.handlers.DmmLoginHandler;
import com.netease.mpay.oversea.task.handlers.ErrorDialogHandler;
import com.netease.mpay.oversea.task.handlers.FacebookLoginHandler;
import com.netease.mpay.oversea.task.handlers.GoogleLoginHandler;
import com.netease.mpay.oversea.task.handlers.GuestLoginHandler;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.InheritLoginHandler;
import com.netease.mpay.oversea.task.handlers.LineGameHandler;
import com.netease.mpay.oversea.task.handlers.LineLoginHandler;
import com.netease.mpay.oversea.task.handlers.LoginHandler;
import com.netease.mpay.oversea.task.handlers.SelectBindHandler;
import com.netease.mpay.oversea.task.handlers.SelectLoginHandler;
import com.netease.mpay.oversea.task.handlers.SteamLoginHandler;
import com.netease.mpay.oversea.task.handlers.TwitterLoginHandler;
import com.netease.mpay.oversea.task.handlers.UserCenterHandler;
import com.netease.mpay.oversea.task.modules.ApiError;

public class TaskLauncher {
    public static void runInheritLoginTask(final Activity activity, final HandlerArgs.InheritLoginParams jp) {
        InheritLoginHandler.launch(activity, jp);
    }

    /**
     * Same handler as runSilentTask; the two differ only in the boolean handed to
     * GuestLoginHandler.launch, false here.
     */
    public static void runDialogTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        GuestLoginHandler.launch(activity, false, params);
    }

    /**
     * The caller's last LoginInfo is handed over as is for LoginHandler to start from.
     */
    public static void runDialogTaskWithAccount(final Activity activity, final HandlerArgs.CallbackRequest params, LoginInfo last) {
        LoginHandler.start(activity, params, last);
    }

    /**
     * Silent-login parameters go to SelectLoginHandler, not to GuestLoginHandler as in
     * runSilentTask.
     */
    public static void runFlowTask(final Activity activity, final HandlerArgs.SilentLoginParams params) {
        SelectLoginHandler.launch(activity, params);
    }

    /**
     * runPanelTask and runAltPanelTask take the same AccountRecord but open different handlers:
     * UserCenterHandler here, SelectBindHandler there.
     */
    public static void runPanelTask(final Activity activity, final HandlerArgs.AccountRecord accountRecord) {
        UserCenterHandler.startUserCenter(activity, accountRecord);
    }

    public static void runSteamLoginTask(final Activity activity, final HandlerArgs.AccountRequest request) {
        SteamLoginHandler.launchSteamLogin(activity, request);
    }

    /**
     * Reports the dialog outcome through an MpayLoginCallback; showErrorDialogWithListener is the
     * variant for callers that only need the dismissal.
     */
    public static void showErrorDialog(final Activity activity, final String gameId, final int dialogType,
            final ApiError error, final MpayLoginCallback callback) {
        ErrorDialogHandler.launchError(activity, gameId, dialogType, error, callback);
    }

    /**
     * DataTask calls this with dialog type 1001 for error 104 and starts its account switch from
     * the dismiss callback.
     */
    public static void showErrorDialogWithListener(final Activity activity, final String gameId, final int dialogType,
            final ApiError error, final ErrorDialogHandler.DismissCallback listener) {
        ErrorDialogHandler.launchErrorWithCallback(activity, gameId, dialogType, error, listener);
    }

    /**
     * The game id, order id and callback are bundled into PaymentParams, and WebActivity carries
     * out the payment.
     */
    public static void startPayment(final Activity activity, final String gameId, final String gameOrderId, final PaymentCallback callback) {
        WebActivity.launch(activity, new HandlerArgs.PaymentParams(gameId, gameOrderId, callback));
    }

    public static void runSilentTask(Activity host, final HandlerArgs.CallbackRequest args) {
        // Same handler as runDialogTask, with true as the boolean.
        GuestLoginHandler.launch(host, true, args);
    }

    public static void runAltPanelTask(final Activity activity, final HandlerArgs.AccountRecord accountRecord) {
        SelectBindHandler.launch(activity, accountRecord);
    }

    /**
     * The provider logins from here on all take a CallbackRequest and differ only in the handler
     * they start.
     */
    public static void runGoogleLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        GoogleLoginHandler.launch(activity, params);
    }

    public static void runTwitterLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        TwitterLoginHandler.launch(activity, params);
    }

    public static void runFacebookLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        FacebookLoginHandler.launch(activity, params);
    }

    public static void runLineLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        LineLoginHandler.launchLineLogin(activity, params);
    }

    public static void runLineGameLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        LineGameHandler.launch(activity, params);
    }

    public static void runDmmLoginTask(final Activity activity, final HandlerArgs.CallbackRequest params) {
        DmmLoginHandler.launch(activity, params);
    }

    public static void runAmazonLoginTask(final Activity activity, final HandlerArgs.CallbackRequest args) {
        AmazonLoginHandler.launch(activity, args);
    }

}
