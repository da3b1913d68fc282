/*
 * Shows a message as a short toast centred on the screen, with a view inflated from the alerter
 * window layout. from makes a new instance on each call, and the activity is used only to build
 * that view.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.mpay.oversea.R;

/**
 * The SDK's toast: a short message in the alerter window, centred on the screen.
 */
public class MessageBar {
    private Activity activity;

    private MessageBar(Activity activity) {
        this.activity = activity;
    }

    public static MessageBar from(Activity activity) {
        return new MessageBar(activity);
    }

    public void show(String message) {
        View window = LayoutInflater.from(activity).inflate(R.layout.netease_mpay_oversea__widget_alerter_window, null);
        TextView text = (TextView) window.findViewById(R.id.netease_mpay_oversea__widget_alert_window_text);
        text.setText(message);
        // The toast is built on the application context, while its view comes from the activity's
        // inflater.
        Toast toast = new Toast(activity.getApplicationContext());
        toast.setView(window);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
