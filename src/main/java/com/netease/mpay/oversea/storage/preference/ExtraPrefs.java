/*
 * A SharedPrefsStore whose file name starts with the extra-preference string resource.
 */
package com.netease.mpay.oversea.storage.preference;

import android.content.Context;

import com.netease.mpay.oversea.R;

public class ExtraPrefs extends SharedPrefsStore {
    protected ExtraPrefs(Context context, String key) {
        super(context, key, R.string.netease_mpay_oversea__extra_shared_preference_file_key_prefix);
    }
}
