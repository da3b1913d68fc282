// Stand-in for the Facebook SDK's login behaviour setting.
package com.facebook.login;

public enum LoginBehavior {
    /**
     * One value here; the SDK defines several more.
     */
    NATIVE_WITH_FALLBACK
}
