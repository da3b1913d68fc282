/*
 * Wraps a Dialog as a Progress indicator. A static factory builds it with the progress style, the
 * loading layout and centered gravity, and showProgress and dismissProgress toggle it. Both
 * toggles check isShowing first and log any exception, so repeated calls, or calls while the
 * window is going away, do not throw to the caller.
 */
package com.netease.mpay.oversea.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.tools.Logging;

/**
 * 加载弹窗
 */
public class LoadingDialog extends Dialog implements Progress {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static LoadingDialog createProgressDialog(Context context, boolean cancelable) {
        // Same as the three-argument factory with no cancel listener.
        return createProgressDialog(context, cancelable, null);
    }

    public static LoadingDialog createProgressDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener listener) {
        LoadingDialog progress = new LoadingDialog(context, R.style.NeteaseMpay_Login_ProgressDialog);
        progress.setContentView(R.layout.netease_mpay_oversea__loading_layout);
        WindowManager.LayoutParams lp = progress.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        progress.setCancelable(cancelable);
        // The cancel listener is attached only when the dialog is cancelable; otherwise the
        // listener is ignored.
        if (listener != null && cancelable)
            progress.setOnCancelListener(listener);
        return progress;
    }

    @Override
    public void dismissProgress() {
        if (this.isShowing()) {
            try {
                this.dismiss();
            } catch (IllegalArgumentException e) {
                Logging.logStackTrace(e);
            } catch (Exception e) {
                Logging.logStackTrace(e);
            }
        }
    }

    @Override
    public boolean isProgressShowing() {
        return this.isShowing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showProgress() {
        // Skips show when already visible, so repeated calls do not re-show the dialog.
        if (!this.isShowing()) {
            try {
                this.show();
            } catch (IllegalArgumentException e) {
                Logging.logStackTrace(e);
            } catch (Exception e) {
                Logging.logStackTrace(e);
            }
        }
    }

}
