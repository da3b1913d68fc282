/*
 * Base handler that keeps the hosting Activity and a LoginResultHandler built from it, and gives
 * each lifecycle and permission callback an empty body so subclasses override only the ones they
 * use.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity生命周期回调用的Handler
 */
public class ActivityHandler extends AbstractHandler {
    protected final Activity activity;
    /**
     * Built once in the constructor from the same activity; subclasses send their cancel and
     * success results through it.
     */
    protected LoginResultHandler resultDispatcher;

    public ActivityHandler(Activity activity) {
        this.activity = activity;
        this.resultDispatcher = new LoginResultHandler(this.activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * Skips finish when the activity is null or already finishing, so several result paths can
     * call this without finishing twice.
     */
    public void finishActivity() {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
