/*
 * Exit callbacks: exitApp to quit, and onOpenExitViewFailed when the exit view could not open.
 */
package com.netease.ntunisdk.base;

public interface OnExitListener {
    void exitApp();

    void onOpenExitViewFailed();
}
