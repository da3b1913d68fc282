// Stand-in for the Facebook Messenger SDK's MessengerUtils: hands the content to the Messenger app,
// which answers with an activity result.
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {
    private static final String PACKAGE_NAME = "com.facebook.orca";

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        // No check that Messenger is installed, unlike the SDK.
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage(PACKAGE_NAME)
                .setType(params.mimeType).putExtra(Intent.EXTRA_STREAM, params.uri);
        activity.startActivityForResult(intent, requestCode);
    }
}
