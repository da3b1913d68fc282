package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.preference.LoginPrefs;

/**
 * The logged-in account of this app id.
 */
public class LoginProvider extends LoginPrefs {
    /**
     * Entry holding the one logged-in account.
     */
    private static final String KEY = "login_info";

    public LoginProvider(Context context, String key) {
        super(context, key);
    }

    public LoginInfo getLoginInfo() {
        byte[] bytes = readValue(KEY);
        return bytes == null ? null : LoginInfo.fromBytes(bytes);
    }

    public boolean saveLoginInfo(LoginInfo info) {
        return writeValue(KEY, info.toBytes());
    }

    /**
     * Keeps the account and empties its token, so the next login signs in again on its channel.
     */
    public void clearLoginInfo() {
        // Does nothing when no account is stored.
        LoginInfo info = getLoginInfo();
        if (info != null) {
            // Only the credentials are emptied; the account and its channel stay, so the same
            // channel can be offered again.
            info.clearCredentials();
            saveLoginInfo(info);
        }
    }
}
