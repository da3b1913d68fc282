// Stand-in for Google Play services' availability check (present on this device unless a test says otherwise).
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();
    /** Test switch: what the check answers (SUCCESS: the services are present and up to date). */
    public static int status = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Ignores the context; the real check inspects the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return status;
    }
}
