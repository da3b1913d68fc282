/*
 * Holds process-wide mutable settings that the SDK reads and writes from several places, such as
 * the active and default host, the game language, the environment and the speed-test and
 * permission flags.
 */
package com.netease.mpay.oversea.support;

import android.text.TextUtils;

import com.netease.mpay.oversea.MpayConfig;

public class SdkConfig {
    public static Boolean isRefreshing = false;

    public static Boolean isDebug = false;
    public static String currentHost = null;

    public static String testHost = null;
    public static String urlPrefix;
    public static boolean isTestMode = false;

    public static MpayConfig.GameLanguage gameLanguage = MpayConfig.GameLanguage.EN;

    public static String environment = "PRODUCTION";
    /**
     * Copies environment's value when the class loads, so assigning environment later does not
     * change this field.
     */
    public static String environmentName = environment;

    public static String activeHost = "https://api.example";
    public static String defaultHost = "https://api.example";


    public static boolean isTestingSpeed = false;
    public static boolean isSpeedTestEnabled = true;
    public static  boolean isPermissionGranted = false;

    /**
     * Prepends urlPrefix unless it is null or empty; for example, a prefix "/v2" and a url
     * "/login" give "/v2/login".
     */
    public static String withPrefix(String url) {
        return TextUtils.isEmpty(urlPrefix) ? url : urlPrefix + url;
    }

}
