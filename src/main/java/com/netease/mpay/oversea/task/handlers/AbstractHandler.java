/*
 * Base class for objects that receive a host activity's lifecycle, activity-result,
 * permission-result and configuration-change callbacks. Subclasses must implement every callback
 * except onBackPressed, whose default leaves the back press to the host.
 */
package com.netease.mpay.oversea.task.handlers;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Activity生命周期回调的Handler基类
 */
public abstract class AbstractHandler {
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onConfigurationChanged(Configuration newConfig);

    public abstract void onRestart();

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    /**
     * Returns true when the handler consumed the back press; the host activity then skips its own.
     */
    public boolean onBackPressed() {
        return false;
    }
}
