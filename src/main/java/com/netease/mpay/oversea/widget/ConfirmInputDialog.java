/*
 * Shows a confirmation dialog in which the user must type the localized "confirm" string before
 * the enabled confirm button appears. The dialog is built with AlertDialog.Builder and shown, and
 * only then given its custom layout, so the views are looked up from the shown window. A
 * TextWatcher on the input compares each edit with that same localized string. It swaps the
 * enabled and disabled confirm buttons and changes the input background, and the confirm click
 * checks the text again. Cancelling, by back press or by the cancel button, reports
 * BUTTON_NEGATIVE to the negative listener.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;

/**
 * 二次确认弹窗
 */
public class ConfirmInputDialog {
    /**
     * Host activity: the dialog's context, and the source of localized strings in
     * SdkConfig.gameLanguage.
     */
    private Activity activity;

    // 构造
    public ConfirmInputDialog(Activity activity) {
        this.activity = activity;
    }

    public void showConfirmInputDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // A null or empty message shows nothing and calls neither listener.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setCancelable(true);
        // A back-press cancel is reported like the cancel button, so callers handle one negative
        // path.
        alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        final AlertDialog dialog = alertBuilder.create();
        // Only outside touches are blocked; the back key can still cancel through the listener
        // above.
        dialog.setCanceledOnTouchOutside(false);
        try {
            // show must come before setContentView on the next steps, since an AlertDialog
            // installs its own content while first being shown and would replace a layout set
            // earlier.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception t) {
            Logging.logStackTrace(t);
            return;
        }
        dialog.setContentView(R.layout.netease_mpay_oversea__login_second_confirm_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        // 允许弹窗内的输入框获取焦点并弹出软键盘
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Ask for the soft keyboard when the dialog takes focus, so the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        final TextView messageTextView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message);
        messageTextView.setText(message);

        // There are two confirm views with the same text: the enabled one is shown only on a
        // match, and the disabled one is shown otherwise.
        final TextView positiveButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        positiveButton.setText(Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__confirm_sure));
        final TextView positiveDisabledButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_disabled_button);
        positiveDisabledButton.setText(Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__confirm_sure));
        final TextView negativeButton = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__negative_button);
        negativeButton.setText(Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__confirm_cancel));

        final EditText input = (EditText) dialog.findViewById(R.id.netease_mpay_oversea__alert_input);
        input.setSingleLine(true);
        input.setHint(Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__alert_hint));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s != null ? s.toString() : null;
                updateButtons(text);
            }

            private void updateButtons(String text) {
                // TextUtils.equals is null-safe, so null text counts as no match. Trace: empty
                // input gives no match, the disabled button and the normal background. "abc" gives
                // the disabled button and the error background. The exact confirm string gives the
                // enabled button and the normal background.
                boolean match = TextUtils.equals(text, Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__confirm_sure));

                positiveButton.setVisibility(match ? View.VISIBLE : View.GONE);
                positiveDisabledButton.setVisibility(!match ? View.VISIBLE : View.GONE);

                // Empty text is not marked as an error even though it does not match.
                if (TextUtils.isEmpty(text)) {
                    input.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_background);
                } else if (!match) {
                    input.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_error_background);
                } else {
                    input.setBackgroundResource(R.drawable.netease_mpay_oversea__edit_background);
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (negativeListener != null) {
                    // dismiss does not fire the cancel listener, so the negative listener runs
                    // once per click.
                    negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is checked again here rather than relying on button visibility, so the
                // positive listener fires only for an exact match.
                String text = input != null ? input.getText().toString() : null;
                if (text == null || !TextUtils.equals(text, Utils.getString(activity, SdkConfig.gameLanguage, R.string.netease_mpay_oversea__confirm_sure))) {
                    return;
                }
                if (positiveListener != null) {
                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
                dialog.dismiss();
            }
        });
    }
}
