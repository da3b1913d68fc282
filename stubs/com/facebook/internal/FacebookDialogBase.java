// Stand-in for the Facebook SDK's dialog base: a shown dialog ends through the callback registered on it.
package com.facebook.internal;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

public abstract class FacebookDialogBase<CONTENT, RESULT> {
    /** Test switch: null completes the next dialog; "cancel" or "error" ends it that way. */
    public static String nextOutcome;
    /** The content of the last dialog shown. */
    public static Object lastShown;

    private FacebookCallback<RESULT> callback;

    protected FacebookDialogBase(Activity activity) {
    }

    public final void registerCallback(CallbackManager callbackManager, FacebookCallback<RESULT> callback) {
        // The callback manager is ignored; results come straight from show, not through
        // onActivityResult as in the SDK.
        this.callback = callback;
    }

    public final void show(final CONTENT content) {
        lastShown = content;
        final String outcome = nextOutcome;
        nextOutcome = null;
        final String invalid = validate(content);
        final FacebookCallback<RESULT> cb = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cb == null) {
                    return;
                }
                if ("cancel".equals(outcome)) {
                    cb.onCancel();
                } else if ("error".equals(outcome) || invalid != null) {
                    cb.onError(new FacebookException(invalid != null ? invalid : "dialog failed"));
                } else {
                    cb.onSuccess(resultOf(content));
                }
            }
        });
    }

    /** Why the content can't be shown, or null. */
    protected String validate(CONTENT content) {
        return null;
    }

    protected abstract RESULT resultOf(CONTENT content);
}
