// Stand-in for the CC voice engine (the CC mini voice-chat window).
package com.netease.cc.voice;

import android.app.Activity;

public class CCVoiceEngine {
    static boolean started;
    static String lastControl;

    public static void StartCCMini(Activity activity, boolean showWindow) {
        started = true;
    }

    public static void CloseCCMini() {
        started = false;
    }

    public static JNIRetObject ControlMini(String params, int startGame) {
        lastControl = params;
        return new JNIRetObject(started ? "{\"result\":0}" : "{\"result\":-1}");
    }

    public static JNIRetObject GetJsonData() {
        return new JNIRetObject("{\"started\":" + started + "}");
    }
}
