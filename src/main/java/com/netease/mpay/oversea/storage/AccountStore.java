package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.preference.EntryBundle;
import com.netease.mpay.oversea.storage.preference.ExtraPrefs;

/**
 * Per game: the accounts that have seen the bind prompt.
 */
public class AccountStore extends ExtraPrefs {
    /**
     * One entry per game, since the store is built on the game id.
     */
    private static final String KEY = "account_state";

    public AccountStore(Context context, String gameId) {
        super(context, gameId);
    }

    /**
     * Never null: an empty bundle when nothing readable is stored.
     */
    public EntryBundle getState() {
        // An entry that is missing or cannot be decoded reads as empty, so it resets instead of
        // failing.
        byte[] bytes = readValue(KEY);
        EntryBundle state = bytes == null ? null : EntryBundle.fromBytes(bytes);
        return state == null ? new EntryBundle() : state;
    }

    public boolean saveState(EntryBundle state) {
        // Overwrites the whole bundle; callers read, change and save it back.
        return writeValue(KEY, state.toBytes());
    }
}
