/*
 * Keeps a process-wide cache of SharedPreferences stores, with one shared Editor per store, keyed
 * by store name, so other classes can read and write by name alone. init must be called for a name
 * before its gets and puts take effect. Until then, gets return the default and puts log an error
 * and drop the value. Writes made with commit=false stay staged in the shared editor until a later
 * commit on that store, so callers batch several puts and commit on the last one.
 */
package com.netease.ntunisdk.base.update.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * SharedPreference 帮助类
 */
public final class SpHelper {

    private static final String TAG = "UniSp";

    /**
     * The application context taken from the first init call; load reuses it.
     */
    private static Context context;
    private static Map<String, SharedPreferences> preferences;
    private static Map<String, SharedPreferences.Editor> editors;

    /**
     * The first call fixes the context for all stores. Later calls only add stores not yet
     * registered, so repeating init for a name keeps its editor and any staged writes.
     */
    public static synchronized void init(Context applicationContext, String spName) {
        if (null == preferences) {
            preferences = new HashMap<String, SharedPreferences>();
            editors = new HashMap<String, SharedPreferences.Editor>();
            context = applicationContext.getApplicationContext();
        }
        if (!preferences.containsKey(spName)) {
            // One Editor is kept per store, so writes staged with commit=false build up until some
            // later call commits.
            SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            preferences.put(spName, sp);
            editors.put(spName, editor);
        }
    }

    /**
     * Fetches the store and a fresh editor again from the context fixed by init.
     */
    public static synchronized void load(String spName) {
        // Needs a prior init, since the context and the maps are null before it. The new editor
        // replaces the old one, so writes staged but not committed on the old editor are not
        // committed by later calls.
        SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
        preferences.put(spName, sp);
        editors.put(spName, sp.edit());
    }

    /**
     * Logs each key and value of the store at debug level.
     */
    public static void printAll(String spName) {
        SharedPreferences preference = preferences.get(spName);
        if (null == preference) {
            UniSdkUtils.e(TAG, "null preference");
            return;
        }
        Map map = preference.getAll();
        for (Object o : map.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            UniSdkUtils.d(TAG, spName + ": " + key + ": " + value);
        }
    }

    /**
     * commit=true calls commit() at once, which writes synchronously on the calling
     * thread.
     */
    public static void putInt(String spName, String key, int value, boolean commit) {
        SharedPreferences.Editor editor = editors.get(spName);
        if (null == editor) {
            UniSdkUtils.e(TAG, "null editor");
            return;
        }
        editor.putInt(key, value);
        if (commit) {
            editor.commit();
        }
    }

    /**
     * Follows the same staging rule as putInt.
     */
    public static void putLong(String spName, String key, long value, boolean commit) {
        SharedPreferences.Editor editor = editors.get(spName);
        if (null == editor) {
            UniSdkUtils.e(TAG, "null editor");
            return;
        }
        editor.putLong(key, value);
        if (commit) {
            editor.commit();
        }
    }

    /**
     * Follows the same staging rule as putInt.
     */
    public static void putString(String spName, String key, String value, boolean commit) {
        SharedPreferences.Editor editor = editors.get(spName);
        if (null == editor) {
            UniSdkUtils.e(TAG, "null editor");
            return;
        }
        editor.putString(key, value);
        if (commit) {
            editor.commit();
        }
    }

    /**
     * Stores under "key_subKey", so key "a" and subKey "b" become "a_b", staged without a commit.
     */
    public static void putKeyedString(String spName, String key, String subKey, String value) {
        key += "_" + subKey;
        putString(spName, key, value, false);
    }

    public static int getInt(String spName, String key, int defVal) {
        SharedPreferences preference = preferences.get(spName);
        if (null == preference) {
            UniSdkUtils.e(TAG, "null preference");
            return defVal;
        }
        return preference.getInt(key, defVal);
    }

    /**
     * Unlike the int and string getters, it takes no default: a missing store or key yields 0,
     * which LogReporter reads as no scheduled time.
     */
    public static long getLong(String spName, String key) {
        SharedPreferences preference = preferences.get(spName);
        if (null == preference) {
            UniSdkUtils.e(TAG, "null preference");
            return 0;
        }
        return preference.getLong(key, 0);
    }

    public static String getString(String spName, String key, String defVal) {
        SharedPreferences preference = preferences.get(spName);
        if (null == preference) {
            UniSdkUtils.e(TAG, "null preference");
            return defVal;
        }
        return preference.getString(key, defVal);
    }

    /**
     * Reads the "key_subKey" form that putKeyedString writes.
     */
    public static String getKeyedString(String spName, String key, String subKey, String defVal) {
        key += "_" + subKey;
        return getString(spName, key, defVal);
    }
}
