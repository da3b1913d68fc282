/*
 * Builds the UniSDK application object as soon as a base context exists and forwards both
 * Application lifecycle steps to it, attach first and then create.
 */
package com.netease.g90na;

import android.app.Application;
import android.content.Context;

import com.netease.ntunisdk.ApplicationNeteaseGlobal;

/**
 * The app's Application: hands its start to the UniSDK channel's application hooks.
 */
public class GameApplication extends Application {
    private ApplicationNeteaseGlobal sdkApp;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sdkApp = new ApplicationNeteaseGlobal(base);
        sdkApp.handleOnApplicationAttachBaseContext(base, this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // sdkApp is set in attachBaseContext, which Android runs before onCreate, so it is not
        // null here.
        sdkApp.handleOnApplicationOnCreate(this, this);
    }
}
