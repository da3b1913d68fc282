// Stand-in for the NeoX engine's activity: creates the plugins and hands the lifecycle to them.
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class NeoXClient extends Activity {
    private PluginManager mgr;

    protected void initPlugins(PluginManager mgr) {
        mgr.register(new PluginNeoXView());
    }

    public IPlugin getPlugin(String name) {
        // Called before onCreate, mgr is still null, so this throws a NullPointerException.
        return mgr.getPlugin(name);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mgr = new PluginManager();
        initPlugins(mgr);
        for (IPlugin p : mgr.getPlugins()) p.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (IPlugin p : mgr.getPlugins()) p.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (IPlugin p : mgr.getPlugins()) p.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (IPlugin p : mgr.getPlugins()) p.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (IPlugin p : mgr.getPlugins()) p.onStop(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (IPlugin p : mgr.getPlugins()) p.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (IPlugin p : mgr.getPlugins()) p.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (IPlugin p : mgr.getPlugins()) p.onSaveInstanceState(this, outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (IPlugin p : mgr.getPlugins()) p.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        for (IPlugin p : mgr.getPlugins()) p.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (IPlugin p : mgr.getPlugins()) p.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is never called, so Activity's own Back handling does not run;
        // only the plugins see Back.
        for (IPlugin p : mgr.getPlugins()) p.onBackPressed(this);
    }
}
