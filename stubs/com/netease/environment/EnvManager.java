// Small working replacement for the environment text-review SDK (a server word review): reviews
// text against a small local word list and answers, as JSON, whether it passed and which words
// matched: {"code":0,"words":[]} passed, {"code":1,"words":[...]} matched, code -1 before initSDK.
package com.netease.environment;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;

import java.util.Locale;

public class EnvManager {
    static final String[] WORDS = {"cheat", "hack", "scam", "idiot", "admin"};

    static boolean inited;
    static boolean log;

    public static void initSDK(Context context, String gameId, String secretKey, String host) {
        inited = true;
    }

    public static void enableLog(boolean enable) {
        log = enable;
    }

    public static String reviewNicknameV2(String name) {
        return review(name);
    }

    public static String reviewWordsV2(String msg, String packId, String needSpecial) {
        return review(msg);
    }

    static String review(String text) {
        JSONArray matched = new JSONArray();
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (String w : WORDS) {
            if (lower.contains(w))
                matched.put(w);
        }
        int code = !inited ? -1 : matched.length() > 0 ? 1 : 0;
        String answer = "{\"code\":" + code + ",\"words\":" + (inited ? matched : new JSONArray()) + "}";
        if (log)
            Log.i("EnvManager", text + " -> " + answer);
        return answer;
    }
}
