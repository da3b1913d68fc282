package com.netease.mpay.oversea.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Clipboard helper for the web pages' copy button.
 */
public class ClickableTextViewUtils {

    /**
     * Returns whether the text reached the clipboard.
     */
    public static boolean copy(Context context, String text) {
        try {
            // Any failure, including a missing clipboard service, is logged and reported as false.
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
            return true;
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return false;
        }
    }
}
