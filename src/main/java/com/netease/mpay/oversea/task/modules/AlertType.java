package com.netease.mpay.oversea.task.modules;

/**
 * How an error is shown; the server sends it as the int alert_type.
 */
public enum AlertType {
    /**
     * Declaration order does not map to the server value; read it only through convert.
     */
    NO_ALERTER,
    TOAST,
    DIALOG,
    SCROLL_DIALOG;

    // 0 none, 1 toast, 2 dialog, 3 scroll dialog; anything else (including absent, -1) is a dialog
    public static AlertType convert(int value) {
        switch (value) {
            case 0:
                return NO_ALERTER;
            case 1:
                return TOAST;
            case 3:
                return SCROLL_DIALOG;
            default:
                return DIALOG;
        }
    }
}
