/*
 * Hosts the SDK's screens in one activity class, whose behaviour comes from an ActivityHandler
 * chosen by the integer "launch_type" extra. Each static launcher stamps that extra and targets
 * MpayActivity, MpayInterimActivity or MpayUserCenterActivity. It then records the caller's
 * requested orientation and starts the activity for a result. onCreate builds the handler, and the
 * lifecycle, back, result and permission callbacks then forward to it. A saved-instance flag makes
 * a recreated instance finish itself unless test mode is on.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.tools.Utils;
import com.netease.mpay.oversea.payment.WebActivity;

public class MpayActivity extends FragmentActivity {
    private static final String TAG = MpayActivity.class.getSimpleName();

    /**
     * The caller's orientation travels in the intent; MpayUserCenterActivity reads it back so its
     * screen matches the caller. The result comes back to from.onActivityResult with this code.
     */
    static protected void launchWithOrientation(Activity from, Intent intent, int code) {
        intent.putExtra("activity_orientation", from.getRequestedOrientation());
        from.startActivityForResult(intent, code);
    }

    /**
     * Every launcher except launchErrorDialog uses its launch type as the request code. Here 19 is
     * both the extra and the code, so the caller can tell which screen returned.
     */
    static public void launchAmazonLogin(Activity from, Intent intent) {
        intent.putExtra("launch_type", 19);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 19);
    }

    /**
     * Targets MpayInterimActivity, whose createHandler handles only type 14.
     */
    static public void launchDmmLogin(Activity from, Intent intent) {
        intent.putExtra("launch_type", 14);
        intent.setClass(from, MpayInterimActivity.class);
        launchWithOrientation(from, intent, 14);
    }

    /**
     * Only this launcher takes its request code from the caller; the launch type is fixed at 4.
     */
    static public void launchErrorDialog(final Activity from, Intent intent, int requestCode) {
        intent.putExtra("launch_type", 4);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, requestCode);
    }

    static public void launchFacebookLogin(final Activity from, Intent intent) {
        intent.putExtra("launch_type", 10);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 10);
    }

    static public void launchGoogleLogin(final Activity from, Intent intent) {
        intent.putExtra("launch_type", 11);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 11);
    }

    static public void launchGuestLogin(Activity from, Intent intent) {
        intent.putExtra("launch_type", 12);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 12);
    }

    /**
     * Targets MpayUserCenterActivity, so the recorded orientation is applied there.
     */
    static public void launchHelpWebView(Activity from, Intent intent) {
        intent.putExtra("launch_type", 17);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 17);
    }

    static public void launchInheritLogin(Activity from, Intent intent) {
        intent.putExtra("launch_type", 16);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 16);
    }

    static public void launchLineGameLogin(final Activity from, Intent intent) {
        intent.putExtra("launch_type", 22);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 22);
    }

    static public void launchLineLogin(final Activity from, Intent intent) {
        intent.putExtra("launch_type", 21);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 21);
    }

    static public void launchPaymentWeb(Activity from, Intent intent) {
        intent.putExtra("launch_type", 23);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 23);
    }

    static public void launchPermission(Activity from, Intent intent) {
        intent.putExtra("launch_type", 20);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 20);
    }

    static public void launchSelectBind(Activity from, Intent intent) {
        intent.putExtra("launch_type", 8);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 8);
    }

    static public void launchSelectSwitch(Activity from, Intent intent) {
        intent.putExtra("launch_type", 9);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 9);
    }

    static public void launchSteamLogin(Activity from, Intent intent) {
        intent.putExtra("launch_type", 18);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 18);
    }

    static public void launchTwitterLogin(final Activity from, Intent intent) {
        intent.putExtra("launch_type", 13);
        intent.setClass(from, MpayActivity.class);
        launchWithOrientation(from, intent, 13);
    }

    static public void launchUserCenter(Activity from, Intent intent) {
        intent.putExtra("launch_type", 7);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 7);
    }

    static public void launchWebView(Activity from, Intent intent) {
        intent.putExtra("launch_type", 15);
        intent.setClass(from, MpayUserCenterActivity.class);
        launchWithOrientation(from, intent, 15);
    }

    private ActivityHandler handler;
    private boolean savedState = false;


    /**
     * Maps launch_type to a handler. A missing extra reads as -1, and that or any unlisted value
     * (14 among them) gets a plain ActivityHandler. Types 15 and 17 both get WebPageHandler.
     */
    protected ActivityHandler createHandler(@NonNull Intent intent) {
        ActivityHandler handler;
        switch (intent.getIntExtra("launch_type", -1)) {
            case 4:
                handler = createErrorDialogHandler(intent);
                break;
            case 7:
                handler = new UserCenterHandler(this);
                break;
            case 8:
                handler = new SelectBindHandler(this);
                break;
            case 9:
                handler = new SelectLoginHandler(this);
                break;
            case 10:
                handler = new FacebookLoginHandler(this);
                break;
            case 13:
                handler = new TwitterLoginHandler(this);
                break;
            case 17:
                handler = new WebPageHandler(this);
                break;
            case 12:
                handler = new GuestLoginHandler(this);
                break;
            case 15:
                handler = new WebPageHandler(this);
                break;
            case 16:
                handler = new InheritLoginHandler(this);
                break;
            case 18:
                handler = new SteamLoginHandler(this);
                break;
            case 19:
                handler = new AmazonLoginHandler(this);
                break;
            case 20:
                handler = new StoragePermissionActivity(this);
                break;
            case 21:
                handler = new LineLoginHandler(this);
                break;
            case 11:
                handler = new GoogleLoginHandler(this);
                break;
            case 22:
                handler = new LineGameHandler(this);
                break;
            case 23:
                handler = new WebActivity(this);
                break;
            default:
                handler = new ActivityHandler(this);
                break;
        }
        return handler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the framework and its fragments see the result before the handler
        // does.
        super.onActivityResult(requestCode, resultCode, data);
        handler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The handler gets the first chance; the default back action runs only when it returns
        // false.
        boolean handled = handler.onBackPressed();
        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies SdkConfig.gameLanguage, so the screen keeps the game's language after any
        // system configuration change.
        Utils.changeLanguage(this, SdkConfig.gameLanguage);
        handler.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreSavedState(savedInstanceState);
        // onSaveInstanceState always stores true, so savedState is true only for an instance
        // recreated from saved state. Outside test mode that instance closes instead of building a
        // handler. Calling finish in onCreate leads straight to onDestroy, which is why onDestroy
        // checks handler for null.
        if (savedState && !SdkConfig.isTestMode) {
            finish();
        } else {
            Utils.changeLanguage(this, SdkConfig.gameLanguage);
            Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {
                // requestWindowFeature must be called before any content view is set, so the
                // window is prepared before the handler's onCreate runs.
                setupWindow();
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
        // Without setIntent, getIntent would keep returning the intent that first created this
        // activity.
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
        // Before the restart reaches the handler, a configuration carrying the game locale goes
        // through onConfigurationChanged, so a screen coming back to the front is re-localized.
        // Above API 17 setLocale is used; API 17 and older write the locale field directly.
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
        // Only the recreation flag is written, and super is not called, so no view or fragment
        // state is stored here.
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

    /**
     * A null bundle leaves savedState as it is; a bundle without the key reads as false.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBoolean("consts0");
        }
    }

    private ErrorDialogHandler createErrorDialogHandler(Intent intent) {
        return new ErrorDialogHandler(this);
    }

    /**
     * Sets a full-screen window with no title; MpayUserCenterActivity extends this to also set the
     * orientation.
     */
    protected void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Lets handlers close their host activity.
     */
    public void close() {
        finish();
    }
}
