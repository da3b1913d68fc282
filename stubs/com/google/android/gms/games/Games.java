// Stand-in for Google Play Games' entry point (the class PlatformChecker probes for Games sign-in).
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Games {
    public static final Api<Object> API = new Api<Object>("Games.API");

    /**
     * Does nothing, unlike the real sign-out.
     */
    public static void signOut(GoogleApiClient client) {
    }
}
