/*
 * Hosts a handler on a plain Activity using the same launch_type scheme as MpayActivity.
 * createHandler maps only type 14, to DmmLoginHandler; any other value gets a base
 * ActivityHandler. Lifecycle, result and permission callbacks forward to the handler after super
 * runs, and back presses reach the handler first. The game language is reapplied on configuration
 * changes and on restart. A recreated instance finishes at once outside test mode, using the same
 * "consts0" flag. Window setup is inline, and no orientation extra is applied.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.tools.Utils;

public class MpayInterimActivity extends Activity{

    private ActivityHandler handler;
    private boolean savedState = false;

    /**
     * A missing extra reads as -1 and falls to the default handler.
     */
    protected ActivityHandler createHandler(@NonNull Intent intent) {
        ActivityHandler handler;
        switch (intent.getIntExtra("launch_type", -1)) {
            case 14:
                handler = new DmmLoginHandler(this);
                break;
            default:
                handler = new ActivityHandler(this);
                break;
        }
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The default back action runs only when the handler reports it did not handle the press.
        boolean handled = handler.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Utils.changeLanguage(this, SdkConfig.gameLanguage);
        handler.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreSavedState(savedInstanceState);
        // finish here skips straight to onDestroy with handler still null, which onDestroy's null
        // check covers.
        if (savedState && !SdkConfig.isTestMode) {
            finish();
        } else {
            Utils.changeLanguage(this, SdkConfig.gameLanguage);
            Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {
                // The window feature is requested before the handler's onCreate, so the request
                // comes before any content is set.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

                handler = createHandler(intent);
                handler.onCreate(savedInstanceState);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.onDestroy();
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest delivered intent.
        setIntent(intent);
        if (intent != null) {
            createHandler(intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull
            String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestart() {
        // Re-localizes through onConfigurationChanged before super.onRestart; setLocale is used
        // above API 17, and the locale field is written otherwise.
        Configuration config = new Configuration();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(Utils.changeLocale(SdkConfig.gameLanguage));
        } else {
            config.locale = Utils.changeLocale(SdkConfig.gameLanguage);
        }
        onConfigurationChanged(config);
        super.onRestart();
        handler.onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreSavedState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores only the flag that marks a later recreation, and does not call super.
        outState.putBoolean("consts0", true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        handler.onStop();
    }

    private void restoreSavedState(Bundle savedInstanceState) {
        // A null bundle leaves the flag unchanged; a missing key yields false.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBoolean("consts0");
        }
    }

}
