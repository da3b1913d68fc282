package com.netease.g90na;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's MAIN/LAUNCHER activity: starts the engine's activity, Client, and steps aside.
 */
public class Launcher extends Activity {
    // Start information the game keeps for itself (Client.setUserStartInfo / getUserStartInfo).
    public static String m_user_info = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Client.class));
        // Finishing at once means Back from Client does not return to this empty activity.
        finish();
    }
}
