/*
 * Initialises the DMM login SDK at application start when PlatformChecker reports it available,
 * taking the app id, consumer key and secret and client id and secret from PlatformChecker. An
 * initialisation failure is only logged, so startup continues.
 */
package com.netease.mpay.oversea;

import android.app.Application;
import android.content.Context;

import com.dmm.android.sdk.olgid.DmmOlgId;
import com.dmm.android.sdk.olgid.error.DmmOlgIdInitializeException;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.tools.Logging;

public class MpayOverseaApplication extends Application {

    /**
     * Being static, this can also be called with any Context from a host app's own Application
     * instead of this subclass.
     */
    public static void onCreate(Context application) {
        if (PlatformChecker.isDmmAvailable(application)) {
            try {
                DmmOlgId.initializeSDK(application, PlatformChecker.getDmmAppId(application),
                        PlatformChecker.getDmmConsumerKey(application), PlatformChecker.getDmmConsumerSecret(application),
                        PlatformChecker.getDmmClientId(application), PlatformChecker.getDmmClientSecret(application),
                        null, null, null);
            } catch (DmmOlgIdInitializeException e) {
                // The exception is logged and not rethrown, so the application starts without the
                // DMM SDK.
                Logging.logStackTrace(e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The instance callback passes itself as the Context to the static initialiser above.
        onCreate(this);
    }
}
