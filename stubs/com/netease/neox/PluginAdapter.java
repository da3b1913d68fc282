// Stand-in helper of the NeoX engine: an IPlugin that does nothing, base of the engine's own plugins.
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

abstract class PluginAdapter implements IPlugin {
    public void onCreate(Activity activity, Bundle savedInstanceState) {}
    public void onRestart(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onNewIntent(Activity activity, Intent intent) {}
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
    public void onSaveInstanceState(Activity activity, Bundle outState) {}
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {}
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    public void onBackPressed(Activity activity) {}
}
