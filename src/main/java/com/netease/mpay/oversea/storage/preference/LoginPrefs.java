/*
 * A SharedPrefsStore whose file name starts with the login-preference string resource.
 */
package com.netease.mpay.oversea.storage.preference;

import android.content.Context;

import com.netease.mpay.oversea.R;

public class LoginPrefs extends SharedPrefsStore {
    protected LoginPrefs(Context context, String key) {
        super(context, key, R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix);
    }
}
