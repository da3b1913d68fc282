/*
 * Wraps the CCVoiceEngine mini-client calls for one Activity: start and close it, send it control
 * strings, and read back its JSON data.
 */
package com.netease.g90na;

import android.app.Activity;

import com.netease.cc.voice.CCVoiceEngine;
import com.netease.cc.voice.JNIRetObject;

public class CCMini {

    private Activity m_context;

    public CCMini(Activity m_context) {
        this.m_context = m_context;
    }

    public void start() {
        CCVoiceEngine.StartCCMini(m_context, false);
    }

    public void close() {
        CCVoiceEngine.CloseCCMini();
    }

    /**
     * Passes params and the startGame flag to the engine and returns its result text, or "" when
     * the result is null.
     */
    public String control(String params, int startGame) {
        JNIRetObject jniRetObject = CCVoiceEngine.ControlMini(params, startGame);
        return null != jniRetObject.result ? jniRetObject.result : "";
    }

    /**
     * Like control, maps a null result to "" so callers never receive null.
     */
    public String getJsonData() {
        JNIRetObject jniRetObject = CCVoiceEngine.GetJsonData();
        return null != jniRetObject.result ? jniRetObject.result : "";
    }
}
