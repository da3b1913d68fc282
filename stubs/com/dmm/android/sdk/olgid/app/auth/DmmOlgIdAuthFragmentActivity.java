// Stand-in for the DMM OLG ID SDK's login screen (the class PlatformChecker probes for DMM).
package com.dmm.android.sdk.olgid.app.auth;

import android.app.Activity;

public class DmmOlgIdAuthFragmentActivity extends Activity {
}
