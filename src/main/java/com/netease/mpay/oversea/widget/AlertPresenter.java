/*
 * Shows SDK toasts and dialogs in two steps. AlertBuilder collects the text, listeners, FAQ link,
 * alert type and cancelability. build() makes an AlertPresenter whose showAlert stores a
 * PendingAction for that type without showing anything. A later show() runs the action: TOAST
 * posts the message to MessageBar, DIALOG and SCROLL_DIALOG open an AlertDialog with their own
 * layout, and NO_ALERTER does nothing. The static helpers cover common cases, including
 * forApiError, which turns an ApiError's reason, alert type and FAQ URL into a presenter with one
 * confirm button.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.WebPageHandler;
import com.netease.mpay.oversea.task.modules.AlertType;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.tools.Logging;

public class AlertPresenter {

    private Activity activity;
    /**
     * Set by showAlert during build() and run by show(). A presenter made through the public
     * constructor alone has no action, so show() would fail on it.
     */
    private PendingAction pendingAction;

    public AlertPresenter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Run when an API-error alert is confirmed, or at once for alert types that have no button.
     */
    public interface Callback {
        public void onResult();
    }

    /**
     * Starts as NO_ALERTER and not cancelable. A builder that never calls setAlertType therefore
     * builds a presenter whose show() does nothing.
     */
    public static class AlertBuilder {
        private Activity activity;
        private AlertType alertType;
        private String message;
        private String positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private String negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private boolean cancelable = false;
        private String faqUrl;

        public AlertBuilder(Activity activity) {
            this.activity = activity;
            this.alertType = AlertType.NO_ALERTER;
        }

        /**
         * A null apiError is replaced by one built from null, and its alertType, reason and faqUrl
         * drive the rest. For NO_ALERTER and TOAST the callback runs right here, because neither
         * type shows a button that could run it later. The presenter is still built, so a TOAST
         * error can show its reason. For dialog types the callback runs only when the confirm
         * button is clicked.
         */
        public static AlertPresenter forApiError(Activity activity, ApiError apiError, Callback callback) {
            if (apiError == null) {
                apiError = new ApiError(null);
            }

            if (AlertType.NO_ALERTER == apiError.alertType || AlertType.TOAST == apiError.alertType) {
                // 直接回调
                if (callback != null) {
                    callback.onResult();
                }
            }

            AlertBuilder builder = new AlertBuilder(activity);
            builder.setPositiveText(activity.getString(R.string.netease_mpay_oversea__confirm_sure));
            builder.setCallback(callback);
            builder.setCancelable(false);
            builder.setMessage(apiError.reason);
            builder.setAlertType(apiError.alertType);
            builder.setFaqUrl(apiError.faqUrl);

            return builder.build();
        }

        public static AlertPresenter toast(Activity activity, String message) {
            AlertBuilder builder = new AlertBuilder(activity);
            builder.setMessage(message);
            builder.setAlertType(AlertType.TOAST);
            return builder.build();
        }

        /**
         * Sets SCROLL_DIALOG directly, giving the scroll layout with one button and no FAQ icon.
         * showScrollDialog also makes this dialog non-cancelable.
         */
        public static AlertPresenter scrollDialog(Activity activity, String message, String positiveText,
                                                  DialogInterface.OnClickListener positiveListener) {
            AlertBuilder builder = new AlertBuilder(activity);
            builder.setMessage(message);
            builder.setPositiveText(positiveText);
            builder.setPositiveListener(positiveListener);
            builder.setAlertType(AlertType.SCROLL_DIALOG);
            builder.setCancelable(false);

            return builder.build();
        }

        public static AlertPresenter dialog(Activity activity, String message, String positiveText,
                                            DialogInterface.OnClickListener positiveListener, String negativeText,
                                            DialogInterface.OnClickListener negativeListener, String faqUrl) {
            return dialog(activity, message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, false);
        }

        /**
         * Each public dialog helper below ends here, and each produces a DIALOG-type alert. The
         * scroll-named helpers therefore get the confirm layout with no negative button and no FAQ
         * icon, and differ only in cancelable.
         */
        private static AlertPresenter dialog(Activity activity, String message, String positiveText,
                                             DialogInterface.OnClickListener positiveListener, String negativeText,
                                             DialogInterface.OnClickListener negativeListener,
                                             String faqUrl, boolean cancelable) {
            AlertBuilder builder = new AlertBuilder(activity);
            builder.setMessage(message);
            builder.setPositiveText(positiveText);
            builder.setPositiveListener(positiveListener);
            builder.setNegativeText(negativeText);
            builder.setNegativeListener(negativeListener);
            builder.setFaqUrl(faqUrl);
            builder.setAlertType(AlertType.DIALOG);
            builder.setCancelable(cancelable);

            return builder.build();
        }

        public static AlertPresenter cancelableScrollDialog(Activity activity,
                                                            String message,
                                                            String positiveText,
                                                            DialogInterface.OnClickListener positiveListener) {
            return dialog(activity, message, positiveText, positiveListener, null, null, null, true);
        }

        public static AlertPresenter cancelableDialog(Activity activity,
                                                      String message,
                                                      String positiveText,
                                                      DialogInterface.OnClickListener positiveListener,
                                                      String negativeText,
                                                      DialogInterface.OnClickListener negativeListener,
                                                      String faqUrl) {
            return dialog(activity, message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, true);
        }

        public static AlertPresenter nonCancelableScrollDialog(Activity activity,
                                                               String message,
                                                               String positiveText,
                                                               DialogInterface.OnClickListener positiveListener) {
            return dialog(activity, message, positiveText, positiveListener, null, null, null, false);
        }


        public AlertBuilder setNegativeListener(DialogInterface.OnClickListener negativeListener) {
            this.negativeListener = negativeListener;
            return this;
        }


        public AlertBuilder setAlertType(AlertType alertType) {
            this.alertType = alertType;
            return this;
        }

        /**
         * Replaces the positive listener with one that runs callback if it is not null. A later
         * setPositiveListener call drops the callback, and calling this after setPositiveListener
         * drops that listener.
         */
        public AlertBuilder setCallback(final Callback callback) {
            setPositiveListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onResult();
                    }
                }
            });
            return this;
        }

        public AlertBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public AlertBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * Each call makes a new presenter from the builder's current values, which the stored
         * action captures. Later changes to the builder do not affect it, and nothing appears
         * until show() is called.
         */
        public AlertPresenter build() {
            AlertPresenter presenter = new AlertPresenter(activity);
            presenter.showAlert(alertType, message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, cancelable);
            return presenter;
        }

        public AlertBuilder setPositiveListener(DialogInterface.OnClickListener positiveListener) {
            this.positiveListener = positiveListener;
            return this;
        }

        public AlertBuilder setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public AlertBuilder setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public AlertBuilder setFaqUrl(String faqUrl) {
            this.faqUrl = faqUrl;
            return this;
        }
    }

    /**
     * Picks the action by type and keeps it in pendingAction, replacing any earlier one. The
     * anonymous actions capture the parameters, so a later show() uses the build-time values. A
     * null type throws NullPointerException at the switch.
     */
    private void showAlert(final AlertType type, final String message, final String positiveText,
                           final DialogInterface.OnClickListener positiveListener, final String negativeText,
                           final DialogInterface.OnClickListener negativeListener, final String faqUrl,
                           final boolean cancelable) {
        switch (type) {
            case TOAST:
                pendingAction = new PendingAction() {
                    @Override
                    public void run() {
                        // Skips a null or empty message, and skips an activity that is null or
                        // finishing, so a late show() after the activity closes posts nothing.
                        if (message != null && !message.equals("")) {
                            if (activity != null && !activity.isFinishing()) {
                                MessageBar.from(activity).show(message);
                            }
                        }
                    }
                };
                break;
            case DIALOG:
                pendingAction = new PendingAction() {
                    @Override
                    public void run() {
                        showConfirmDialog(message, positiveText, positiveListener, negativeText, negativeListener, faqUrl, cancelable);
                    }
                };
                break;
            case SCROLL_DIALOG:
                pendingAction = new PendingAction() {
                    @Override
                    public void run() {
                        showScrollDialog(message, positiveText, positiveListener, negativeText, negativeListener, cancelable);
                    }
                };
                break;
            case NO_ALERTER:
            default:
                pendingAction = new PendingAction() {
                    @Override
                    public void run() {
                        // 什么也不做
                    }
                };
                break;
        }
    }


    /**
     * A deferred UI step; show() calls run() on whatever showAlert stored.
     */
    public interface PendingAction {
        public void run();
    }

    //very similar to showScrollDialog
    private void showConfirmDialog(String message, final String positiveText,
                                   final DialogInterface.OnClickListener positiveListener, final String negativeText,
                                   final DialogInterface.OnClickListener negativeListener,
                                   final String faqUrl,
                                   final boolean cancelable) {
        // Confirm dialog for DIALOG alerts. With an empty message nothing is shown and no listener
        // is ever called. When cancelable, a cancel such as the back key is reported to
        // negativeListener as a BUTTON_NEGATIVE click, so callers handle both the same way.
        // Touching outside never cancels.
        if (TextUtils.isEmpty(message)) {
            return;// 不弹出提示
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(negativeListener != null){
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            // show() must come before setContentView so the window exists. If the activity's
            // window token is gone, show() throws BadTokenException and the method returns
            // silently. Other failures are logged. In both cases no listener fires.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return;
        }
        // The custom layout replaces the default content, and the transparent window background
        // lets the layout's own shape show.
        dialog.setContentView(R.layout.netease_mpay_oversea__login_alert_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageView.setText(message);

        // 设置常见问题按钮
        View faqIconPlaceHolder = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon_place_holder);
        View faqIcon = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon);

        // Without a FAQ URL the icon is hidden and its placeholder is shown. With one, tapping the
        // icon opens the URL through WebPageHandler for the current game code.
        if (TextUtils.isEmpty(faqUrl)) {
            faqIconPlaceHolder.setVisibility(View.VISIBLE);
            faqIcon.setVisibility(View.GONE);
        } else {
            faqIconPlaceHolder.setVisibility(View.GONE);
            faqIcon.setVisibility(View.VISIBLE);
            faqIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WebPageHandler.launch(activity, new HandlerArgs.AccountRequest(MpayLoginManager.getInstance().getGameCode(), faqUrl));
                }
            });
        }

        View divider = dialog.findViewById(R.id.netease_mpay_oversea__button_divider);
        TextView positiveBtn = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        // A null text hides this button and the divider. A click runs the listener first and then
        // dismisses the dialog.
        if (positiveText != null) {
            positiveBtn.setText(positiveText);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            positiveBtn.setVisibility(View.VISIBLE);
        } else {
            positiveBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }


        // The divider stays visible only when both buttons are shown; either null text hides it.
        TextView negativeBtn = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        if (negativeText != null) {
            negativeBtn.setText(negativeText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            negativeBtn.setVisibility(View.VISIBLE);
        } else {
            negativeBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }


    /**
     * Scroll-layout dialog without the FAQ icon. It follows the same empty-message, show-failure
     * and button rules as showConfirmDialog.
     */
    private void showScrollDialog(String message, final String positiveText,
                                  final DialogInterface.OnClickListener positiveListener, final String negativeText,
                                  final DialogInterface.OnClickListener negativeListener,
                                  final boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
            return;// 不弹出提示
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(negativeListener != null){
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        // This call comes after the cancelable branch, so the dialog is built non-cancelable
        // whatever cancelable was, and the back key cannot reach the cancel listener set above.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return;
        }
        dialog.setContentView(R.layout.netease_mpay_oversea__login_alert_scroll_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);

        TextView messageView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageView.setText(message);

        View divider = dialog.findViewById(R.id.netease_mpay_oversea__button_divider);
        TextView positiveBtn = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        if (positiveText != null) {
            positiveBtn.setText(positiveText);
            positiveBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                    dialog.dismiss();
                }
            });
            positiveBtn.setVisibility(View.VISIBLE);
        } else {
            positiveBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }


        TextView negativeBtn = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        if (negativeText != null) {
            negativeBtn.setText(negativeText);
            negativeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    dialog.dismiss();
                }
            });
            negativeBtn.setVisibility(View.VISIBLE);
        } else {
            negativeBtn.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }


    /**
     * 提示框不在创建时弹出，调用此方法时才执行提示操作
     */
    public void show() {
        // Each call runs the stored action again, so calling twice shows two dialogs or posts the
        // message twice.
        this.pendingAction.run();
    }

}
