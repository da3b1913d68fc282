/*
 * Runs once the content view has been laid out and sets up the ProtocolDialog's paging: it
 * measures the text area, creates page 1 and sets the arrows and counter. The listener stays
 * registered; the dialog's measured flag turns later calls into no-ops.
 */
package com.netease.ntunisdk.base.protocol.view;

import android.graphics.Paint;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;

final class ProtocolPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    final ProtocolDialog dialog;

    ProtocolPreDrawListener(ProtocolDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onPreDraw(){

        if(!dialog.measured){
            dialog.measured = true;
            dialog.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            DisplayMetrics dm = dialog.activity.getResources().getDisplayMetrics();
            dialog.textPaint.density = dm.density;
            // The text size is 14 dp in pixels, so 42 at density 3.
            dialog.textPaint.setTextSize(14 * dm.density);

            // Measured sizes are valid here because pre-draw runs after layout.
            dialog.textViewWidth = dialog.contentView.getMeasuredWidth();
            dialog.textViewHeight = dialog.contentView.getMeasuredHeight();
            UniSdkUtils.i("UniSDK-protocol-dialog",String.format("mTextViewWidth = %d,mTextViewHeight = %d",dialog.textViewWidth,dialog.textViewHeight));
            dialog.pageLayouts = new ArrayList<>();

            final StaticLayout l = dialog.createPageLayout();
            if(l != null){
                dialog.contentView.setLayout(l);
            }
            dialog.leftButton.setVisibility(View.INVISIBLE);

            dialog.hasMoreText = dialog.hasUnshownText();

            dialog.updatePageText();
            if(!dialog.hasMoreText){
                dialog.rightButton.setVisibility(View.INVISIBLE);
            }
        }
        // Returning true lets every frame draw as usual.
        return true;
    }
}
