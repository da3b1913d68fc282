/*
 * Base for a channel's Application hooks: it keeps the given context, must name its channel, and
 * has empty attachBaseContext and onCreate handlers that a channel can override.
 */
package com.netease.ntunisdk.base;

import android.app.Application;
import android.content.Context;

/**
 * A channel's hooks into the game's Application.
 */
public abstract class SdkApplication {
    protected Context myCtx;

    public SdkApplication(Context ctx) {
        myCtx = ctx;
    }

    public abstract String getChannel();

    public void handleOnApplicationAttachBaseContext(Context base, Application application) {
    }

    public void handleOnApplicationOnCreate(Context base, Application application) {
    }
}
