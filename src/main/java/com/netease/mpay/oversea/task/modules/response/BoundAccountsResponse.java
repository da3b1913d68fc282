/*
 * Maps each bound login type to its account nickname, and keeps the JSON text of account ids that
 * the parser supplies. putBoundAccount replaces any earlier entry for the same type and overwrites
 * accountsJson on every call, so the string reflects the latest call. Lookups treat a missing map
 * or a missing entry as unbound.
 */
package com.netease.mpay.oversea.task.modules.response;

import android.support.annotation.Nullable;

import com.netease.mpay.oversea.storage.model.LoginType;

import java.util.HashMap;

public class BoundAccountsResponse extends Response {

    public HashMap<LoginType, BoundAccount> boundAccounts;
    public String accountsJson;

    public BoundAccountsResponse() {

        boundAccounts = new HashMap<LoginType, BoundAccount>();
    }

    public void putBoundAccount(LoginType loginType, String json, BoundAccount account) {

        if (boundAccounts == null) {

            boundAccounts = new HashMap<>();
        }

        boundAccounts.put(loginType, account);
        accountsJson = json;
    }

    public boolean hasBoundAccount(LoginType loginType) {

        // A type stored with a null account counts as unbound.
        return boundAccounts != null && boundAccounts.get(loginType) != null;
    }

    @Nullable
    public String getBoundAccountName(LoginType loginType) {

        BoundAccount account = boundAccounts != null ? boundAccounts.get(loginType) : null;

        return account != null ? account.nickname : null;
    }

    public static class BoundAccount {

        public String nickname;

        public BoundAccount(String nickname) {

            this.nickname = nickname;
        }
    }
}
