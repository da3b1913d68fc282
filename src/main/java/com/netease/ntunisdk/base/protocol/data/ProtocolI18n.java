/*
 * Holds the four localized strings of the protocol dialog; isIncomplete is true when any of them
 * is null or empty, and the provider uses it to discard partial sets.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.text.TextUtils;

public final class ProtocolI18n {

    public String title;
    public String confirm;
    public String accept;
    public String reject;

    @Override
    public final String toString() {
        return "GlobalInfo{" +
                "title='" + title + '\'' +
                ", confirm='" + confirm + '\'' +
                ", accept='" + accept + '\'' +
                ", reject='" + reject + '\'' +
                '}';
    }

    public final boolean isIncomplete() {
        return TextUtils.isEmpty(title)
                || TextUtils.isEmpty(confirm)
                || TextUtils.isEmpty(accept)
                || TextUtils.isEmpty(reject);
    }

}
