/*
 * In fullscreen activities, sets the layout height of the content frame's first child to the
 * visible window height. attach registers a global layout listener only when FLAG_FULLSCREEN is
 * set and a content child exists, and detach removes it. On each layout pass the visible frame
 * height is compared with the last applied height, and the child's height is updated when they
 * differ.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.netease.mpay.oversea.tools.Logging;

/**
 * 全屏时输入法弹出后调整内容高度的工具类
 */
public class ScreenHeightAdjuster {
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private FrameLayout.LayoutParams contentParams;
    private int originalHeight;
    /**
     * Height last applied to contentParams, or the visible height at attach time; adjustHeight
     * does nothing while the visible height equals it.
     */
    private int lastHeight;

    private ScreenHeightAdjuster(Activity activity) {
        if (isFullscreen(activity)) {
            contentView = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (contentView != null) {
                layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustHeight();
                    }
                };
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
                originalHeight = contentParams.height;
                lastHeight = getVisibleHeight();
            }
        }
    }

    public static ScreenHeightAdjuster attach(Activity activity) {
        return new ScreenHeightAdjuster(activity);
    }

    private void adjustHeight() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight != lastHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = Math.abs(visibleHeight - lastHeight);
            // A jump of more than a quarter of the root height, such as over 480 px on a 1920 px
            // root, takes the visible height, and so does a smaller change that leaves the visible
            // height below the root height; only when it equals the root height is the original
            // layout height restored.
            if (heightDifference > screenHeight / 4) {
                contentParams.height = visibleHeight;
                contentView.requestLayout();
            } else if (visibleHeight != screenHeight) {
                contentParams.height = visibleHeight;
                contentView.requestLayout();
            } else {
                contentParams.height = originalHeight;
                contentView.requestLayout();
            }

            Logging.log("scroll", "screenHeight:" + screenHeight + "\nheightDifference=" + heightDifference + "\nview Height:" +
                    contentParams.height);
            // Tracks the applied height rather than the measured one.
            lastHeight = contentParams.height;
        }
    }

    private boolean isFullscreen(Activity activity) {
        // Non-zero only when FLAG_FULLSCREEN is set on the window; otherwise the constructor
        // attaches nothing.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) > 0;
    }

    private int getVisibleHeight() {
        Rect currentVisibleRect = new Rect();
        contentView.getWindowVisibleDisplayFrame(currentVisibleRect);
        // Height of the visible display frame from getWindowVisibleDisplayFrame, which excludes
        // the areas covered by system bars or the keyboard.
        return (currentVisibleRect.bottom - currentVisibleRect.top);
    }

    /**
     * Does nothing when no listener was attached, and clearing the field makes a second call do
     * nothing as well.
     */
    public void detach() {
        if (layoutListener != null) {
            // removeOnGlobalLayoutListener exists from API 16; older releases use the deprecated
            // name, guarded by isAlive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                if (contentView.getViewTreeObserver().isAlive()) {
                    contentView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                }
            }
            layoutListener = null;
        }
    }

}
