package com.netease.ntunisdk.base.deeplink;

import android.content.Intent;
import android.net.Uri;

/**
 * Puts each query parameter of a link that opens the game (an intent's data URI) into DeepLinkStore.
 */
public final class DeepLinkParser {

    private DeepLinkParser() {
    }

    public static void parse(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        // Opaque URIs such as mailto: have no readable query, and getQueryParameterNames would
        // throw on them.
        if (data == null || !data.isHierarchical()) {
            return;
        }
        for (String key : data.getQueryParameterNames()) {
            // For a repeated key, only its first value is stored.
            DeepLinkStore.putParam(key, data.getQueryParameter(key));
        }
    }
}
