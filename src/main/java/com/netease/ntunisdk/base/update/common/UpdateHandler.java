/*
 * Delivers messages on the main thread to an UpdateCallback held only through a weak reference, so
 * the handler does not keep the callback alive. Once the callback is collected, messages are
 * dropped, and only msg.what is forwarded, with null as the second argument.
 */
package com.netease.ntunisdk.base.update.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * 主线程Handler，仅弱引用持有回调。
 */
public final class UpdateHandler extends Handler {

    private final WeakReference<UpdateCallback> callbackRef;

    public UpdateHandler(UpdateCallback callback) {
        super(Looper.getMainLooper());
        this.callbackRef = new WeakReference<UpdateCallback>(callback);
    }

    @Override
    public final void handleMessage(Message msg) {
        UpdateCallback callback = callbackRef.get();
        if (callback != null) {
            callback.onReceiveResult(msg.what, null);
        }
    }

}
