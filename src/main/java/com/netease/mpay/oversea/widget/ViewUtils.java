/*
 * Small view helpers: a click listener that drops repeated clicks, a version-aware color lookup,
 * and a bitmap-to-drawable wrapper.
 */
package com.netease.mpay.oversea.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

public class ViewUtils {

    public static abstract class ThrottledClickListener implements View.OnClickListener {
        private long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            // Clicks within 1500 ms of the last accepted one are dropped. If a click was accepted
            // at 10000 ms, a click at 11200 ms (gap 1200) is ignored and one at 11600 ms (gap
            // 1600) goes through.
            if (SystemClock.elapsedRealtime() - lastClickTime < 1500) {
                return;
            }
            // Only accepted clicks reset the timer, so steady tapping still gets through about
            // every 1.5 s.
            lastClickTime = SystemClock.elapsedRealtime();

            onSafeClick(v);
        }

        protected abstract void onSafeClick(View v);
    }

    public static int getColor(Activity activity, int id) {
        // Above API 22 the two-argument overload is used with a null theme.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            //android6.0调用方法
            return activity.getResources().getColor(id, null);
        return activity.getResources().getColor(id);
    }

    public static Drawable createBitmapDrawable(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
