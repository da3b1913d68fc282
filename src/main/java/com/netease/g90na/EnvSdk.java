/*
 * Exposes EnvManager's setup, logging switch and text review (nicknames and chat words) through a
 * Context held at construction. Only initSdk needs that Context, and it must be an Activity
 * because setup is posted to its UI thread.
 */
package com.netease.g90na;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.netease.environment.EnvManager;

public class EnvSdk {

    private Context m_context;

    public EnvSdk(Context m_context) {
        this.m_context = m_context;
    }

    public void initSdk(final String gameId, final String secretKey, final String host) {
        try {
            // If the Context is not an Activity, this cast throws and the Throwable handler below
            // logs the failure, so setup never runs.
            final Activity act = (Activity) m_context;
            if (act == null) {
                Log.e("SdkMethod", "envInitSdk terminated cuz act is null");
                return;
            }
            // initSDK runs later on the UI thread, so this method returns before setup has
            // finished.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EnvManager.initSDK(m_context, gameId, secretKey, host);
                }
            });
        } catch(Throwable e) {
            Log.e("SdkMethod", "invoke envInitSdk failed");
            e.printStackTrace();
        }
    }


    public void enableLog(boolean enable) {
        EnvManager.enableLog(enable);
    }

    public String reviewNickname(String msg) {
        // Returns EnvManager's review result unchanged, without any null check.
        return EnvManager.reviewNicknameV2(msg);
    }

    public String reviewWords(String msg, String packId, String needSpecial) {
        return EnvManager.reviewWordsV2(msg, packId, needSpecial);
    }
}
