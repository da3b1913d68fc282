/*
 * Turns a web-page prompt, which answers through callbacks, into a blocking call that returns the
 * text the user submits. showAndWait posts a ShowAlertTask to the UI thread and then blocks the
 * calling thread on lock. The task's AlertCallback records the answer under the same lock and
 * wakes the waiter. The fields answered, confirmed and inputResult are the state the two threads
 * share.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.support.LoginExpiredException;
import com.netease.mpay.oversea.task.modules.AlertType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Logging;

public class BlockingAlertHandler {

    public BlockingAlertHandler(ApiError apiError, final Activity activity) {
        this.activity = activity;
        // The game code from MpayLoginManager later identifies the web
        // page request.
        this.gameCode = MpayLoginManager.getInstance().getGameCode();
        this.lock = new Object();
        this.confirmed = false;
        this.inputResult = null;
        this.apiError = apiError;
    }

    public String showAndWait(String tokenUrl) throws ApiCallException {
        // A null or empty url is rejected before any UI work, so no page is opened and nothing
        // waits.
        if (TextUtils.isEmpty(tokenUrl)) {
            throw new NullPointerException();
        }

        // The page is opened on the UI thread while this thread blocks below, so the answer must
        // come from a callback running on another thread.
        activity.runOnUiThread(new ShowAlertTask(tokenUrl));

        // 阻塞等待用户输入确认
        synchronized (lock) {
            try {
                // Waits until a callback has answered, so an answer that comes before this wait
                // starts, or a spurious wakeup, does not end the wait wrongly.
                while (!answered) {
                    this.lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with confirmed still false unless onSubmit
                // already ran, so the call then throws like a plain confirm.
                Logging.logStackTrace(e);
            }
        }

        // onConfirm sets only answered, so a confirm without a submit reaches here. The error is
        // marked NO_ALERTER and raised as LoginExpiredException.
        if (!confirmed) {
            this.apiError.alertType = AlertType.NO_ALERTER;
            throw new LoginExpiredException(this.apiError);
        }
        return inputResult;
    }

    private class ShowAlertTask implements Runnable {
        private String url;

        public ShowAlertTask(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            WebPageHandler.launch(activity, new HandlerArgs.PendingCallbackRequest(gameCode, url, new AlertCallback() {
                @Override
                public void onConfirm() {
                    synchronized (lock) {
                        answered = true;
                        // Only the thread in showAndWait waits on lock, so notify is enough to
                        // wake it.
                        lock.notify();
                    }
                }

                @Override
                public void onSubmit(String result) {
                    synchronized (lock) {
                        answered = true;
                        confirmed = true;
                        inputResult = result;
                        lock.notify();
                    }
                }
            }));
        }
    }

    public interface AlertCallback {
        void onConfirm();
        void onSubmit(String input);
    }

    private Activity activity;
    private String gameCode;
    private ApiError apiError;
    private final Object lock;
    /**
     * Nothing resets answered, so once a prompt is answered a later showAndWait on the same
     * instance does not block.
     */
    private boolean answered;
    private boolean confirmed;
    private String inputResult;
}
