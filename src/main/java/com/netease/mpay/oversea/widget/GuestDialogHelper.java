/*
 * Shows the new-guest dialog as soon as showNewGuestDialog is called, using the activity, game id,
 * login type and nickname given to the constructor. The dialog has an optional FAQ icon, a
 * current-user row and up to two buttons. The row's icon comes from the login response first and
 * from the built-in platform icon second. The row is hidden when neither icon exists or the login
 * type or nickname is missing. A null button text hides that button and the divider, and a cancel
 * is reported to negativeListener as BUTTON_NEGATIVE.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.PlatformIcon;
import com.netease.mpay.oversea.task.handlers.HandlerArgs;
import com.netease.mpay.oversea.task.handlers.WebPageHandler;
import com.netease.mpay.oversea.tools.Logging;

public class GuestDialogHelper {
    private Activity activity;
    private LoginType loginType;
    private String nickname;
    private String gameId;

    public GuestDialogHelper(Activity activity, String gameId, LoginType loginType, String nickname) {
        this.activity = activity;
        this.loginType = loginType;
        this.nickname = nickname;
        this.gameId = gameId;
    }

    public void showNewGuestDialog(
            final String positiveText, final DialogInterface.OnClickListener positiveListener,
            final String negativeText, final DialogInterface.OnClickListener negativeListener,
            final String faqUrl, final boolean cancelable) {

        // Cancelable only when asked; a cancel then reaches negativeListener as a BUTTON_NEGATIVE
        // click. Touching outside never cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        if (cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (negativeListener != null) {
                        negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                }
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        // The dialog must be shown before setContentView. A BadTokenException (window token gone)
        // just returns, other errors are logged, and in both cases no listener runs.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            return;
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return;
        }
        dialog.setContentView(R.layout.netease_mpay_oversea__login_new_guest_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);

        // 设置常见问题按钮
        View faqIconPlaceHolder = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon_place_holder);
        View faqIcon = dialog.findViewById(R.id.netease_mpay_oversea__faq_icon);

        // No FAQ URL: the placeholder is shown and the icon hidden. Otherwise the icon opens the
        // URL through WebPageHandler for the current game code.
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

        // The row needs both a login type and a non-empty nickname. loadIcon on the current login
        // response is tried first. If it returns null, the PlatformIcon resource for the type is
        // used, and if the type has no PlatformIcon the whole row is hidden even though the
        // nickname was set.
        if (loginType != null && !TextUtils.isEmpty(nickname)) {
            dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.VISIBLE);
            ImageView userIconView = (ImageView) dialog.findViewById(R.id.netease_mpay_oversea__login_type);
            TextView nicknameView = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__nickname);
            nicknameView.setText(nickname);
            Drawable drawable = MpayLoginManager.getInstance().getLoginResponse().loadIcon(activity, gameId, loginType);
            if (drawable != null) {
                userIconView.setImageDrawable(drawable);
            } else {
                PlatformIcon icon = PlatformIcon.forPlatform(loginType);
                if (icon != null) {
                    userIconView.setImageResource(icon.iconRes);
                } else {
                    dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
                }
            }
        } else {
            dialog.findViewById(R.id.netease_mpay_oversea__current_user).setVisibility(View.GONE);
        }

        TextView positiveBtn = (TextView) dialog.findViewById(R.id.netease_mpay_oversea__positive_button);
        // Each button runs its listener and then dismisses the dialog. A null text hides the
        // button and the shared divider.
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
}
