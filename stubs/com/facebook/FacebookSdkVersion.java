// Stand-in for the Facebook SDK's version class (the class PlatformChecker probes for Facebook).
package com.facebook;

public final class FacebookSdkVersion {
    public static final String BUILD = "4.x-stand-in";
}
