package com.netease.mpay.oversea.widget;

/**
 * A progress indicator a task shows while it works (LoadingDialog).
 */
public interface Progress {
    void showProgress();

    void dismissProgress();

    /**
     * Reports the state that the last show or dismiss call left.
     */
    boolean isProgressShowing();
}
