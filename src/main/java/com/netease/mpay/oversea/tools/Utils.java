/*
 * Helpers for an Android SDK. They cover network state queries through ConnectivityManager,
 * game-language locale handling, runtime permission checks, cookie clearing, manifest meta-data
 * lookup and time formatting. The locale helpers share one path: getLocale turns a game language
 * into a Locale or null for "AUTO". changeLocale and changeLanguage apply that Locale process-wide
 * and to the base context's resources. getString instead builds a separate localized Resources per
 * call, so the context's own configuration is left as it is. checkSelfPermission picks its checker
 * from the app's target SDK, and isSdCardReady builds on it.
 */
package com.netease.mpay.oversea.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.netease.mpay.oversea.MpayConfig;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static class Network {

        /**
         * Returns the ConnectivityManager type constant of the active network only when it reports
         * available. Otherwise it returns -1, which is also the result for a null context.
         */
        public static int getConnectedType(Context context) {
            if (null != context) {
                ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                    return mNetworkInfo.getType();
                }
            }
            return -1;
        }

        /**
         * Epoch milliseconds. The Calendar's default time zone does not change this value.
         */
        public static long getLocalTime() {
            Calendar c = Calendar.getInstance();
            return c.getTimeInMillis();
        }

        /**
         * The context must be non-null. Returns null when there is no active network or it is not
         * available, and isCmwapNet and isWifiNet rely on catching the resulting
         * NullPointerException.
         */
        public static NetworkInfo getNetInfo(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isAvailable()) {
                return null;
            }

            return info;
        }

        /**
         * True only when the active network's type name is "mobile" and its extra info is "cmwap".
         * A missing network, a null type name or a null extra info throws NullPointerException,
         * which is logged, and the method returns false.
         */
        public static boolean isCmwapNet(Context context) {

            try {
                NetworkInfo info = getNetInfo(context);

                if (info.getTypeName().equals("mobile") && info.getExtraInfo().equals("cmwap"))// net is cmwap
                {
                    return true;
                }
            } catch (NullPointerException e) {
                Logging.logStackTrace(e);
            }

            return false;
        }

        /**
         * Checks the mobile network specifically, whether or not it is the active one, and
         * requires it to be both available and connected.
         */
        public static boolean isMobileConnected(Context context) {
            if (null != context) {
                ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mMobileNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (null != mMobileNetInfo) {
                    return mMobileNetInfo.isAvailable() && mMobileNetInfo.isConnected();
                }
            }
            return false;
        }

        /**
         * True if any network the system lists is connected, not only the active one. A null
         * context or a null array lands in the NullPointerException handler and yields false.
         */
        public static boolean isNetConnected(Context context) {
            try {
                ConnectivityManager connectivity = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo[] info = connectivity.getAllNetworkInfo();
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        return true;
                    }
                }
            } catch (NullPointerException e) {
                Logging.logStackTrace(e);
            }

            return false;
        }

        /**
         * Unlike getConnectedType, this also requires the active network to be connected, not
         * merely available.
         */
        public static boolean isNetworkConnected(Context context) {
            if (null != context) {
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (null != ni) {
                    return ni.isAvailable() && ni.isConnected();
                }
            }
            return false;
        }

        /**
         * Looks at the Wi-Fi network regardless of which network is active.
         */
        public static boolean isWifiConnected(Context context) {
            if (null != context) {
                ConnectivityManager connectMgr = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo mWifiNetInfo = connectMgr
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (null != mWifiNetInfo) {
                    return mWifiNetInfo.isAvailable() && mWifiNetInfo.isConnected();
                }
            }
            return false;
        }

        /**
         * Checks only that the active, available network has Wi-Fi type. It does not check
         * isConnected, unlike isWifiConnected.
         */
        public static boolean isWifiNet(Context context) {
            try {
                NetworkInfo info = getNetInfo(context);

                if (info.getType() == ConnectivityManager.TYPE_WIFI)// net is Wifi
                {
                    return true;
                }
            } catch (NullPointerException e) {
                Logging.logStackTrace(e);
            }

            return false;
        }
    }

    /**
     * Falls back to 0 when the package lookup fails, and 0 sends checkSelfPermission down its
     * PermissionChecker branch.
     */
    private static int getTargetSdkVersion(Context context) {
        int targetSdkVersion = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            Logging.logStackTrace(e);
        } catch (Exception e) {
            Logging.logStackTrace(e);
        }
        return targetSdkVersion;
    }

    /**
     * Returns the context's own resources when the language maps to AUTO, when the system locale
     * cannot be read, or when system region and language equal the game language's
     * case-insensitively. For example, system en_US and game language "EN"/"us" match. Otherwise
     * it copies the current configuration, swaps in the new locale and builds new Resources, so
     * the context's configuration is never changed.
     */
    @NonNull
    private static Resources getLocalizedResources(@NonNull Context context, MpayConfig.GameLanguage defLang) {
        Locale locale = getLocale(defLang);
        if (locale == null) {
            return context.getResources();
        }
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // On API 24+ the locale list may be empty, and get(0) then throws. sysLocale stays
                // null, and the original resources are returned.
                sysLocale = context.getResources().getConfiguration().getLocales().get(0);
            } catch (IndexOutOfBoundsException exp) {
                Logging.logStackTrace(exp);
            }
        } else {
            sysLocale = context.getResources().getConfiguration().locale;
        }
        String sysRegion = null;
        String sysLang = null;
        if (sysLocale != null) {
            sysRegion = sysLocale.getCountry();
            sysLang = sysLocale.getLanguage();
        }
        String defRegion = defLang.getRegion();
        String defLocale = defLang.getLanguage();
        if (sysRegion == null || sysLang == null || defRegion == null || defLocale == null
                || (TextUtils.equals(sysRegion.toLowerCase(), defRegion.toLowerCase()) && TextUtils.equals(sysLang.toLowerCase(), defLocale.toLowerCase()))) {
            return context.getResources();
        } else {
            // 获取res对象
            Resources resources = context.getResources();
            // 获取新的配置
            Configuration newConfig = new Configuration(resources.getConfiguration());
            // createConfigurationContext exists from API 17. Older versions construct Resources
            // directly from the assets and display metrics.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                //Android4.2的方式
                newConfig.setLocale(locale);
                return context.createConfigurationContext(newConfig).getResources();
            } else {
                //老版本的方式
                newConfig.locale = locale;
                return new Resources(context.getAssets(), resources.getDisplayMetrics(), newConfig);
            }
        }
    }

    /**
     * Finds the enum constant whose index equals the given one and uses its language and region.
     * "AUTO" returns null, meaning follow the system. An empty language gives en_US, and a missing
     * region gives a lowercased language-only locale. Otherwise the region is uppercased, so "fr"
     * with "ca" gives fr_CA.
     */
    private static Locale getLocale(MpayConfig.GameLanguage language) {

        String defLang = null;
        String defRegion = null;
        int lang = language.index();

        for (MpayConfig.GameLanguage gLang : MpayConfig.GameLanguage.values()) {
            if (lang == gLang.index()) {
                defLang = gLang.getLanguage();
                defRegion = gLang.getRegion();
                break;
            }
        }

        if (defLang.trim().equals("AUTO")) {
            return null;
        } else if (defLang == null || defLang.trim().length() == 0) {
            return new Locale("en", "US");
        } else if (defRegion == null || defRegion.trim().length() == 0) {
            return new Locale(defLang.toLowerCase());
        } else {
            return new Locale(defLang, defRegion.toUpperCase());
        }


    }

    /**
     * Does nothing for AUTO. Otherwise it sets the JVM default locale and writes the locale into
     * the Configuration object from the activity's resources. It then pushes that object to the
     * base context's resources with updateConfiguration. Because the condition is strictly greater
     * than JELLY_BEAN_MR1, API 17 itself uses the field assignment.
     */
    public static void changeLanguage(Activity context, MpayConfig.GameLanguage language) {
        Configuration config = context.getResources().getConfiguration();
        Locale locale = changeLocale(language);
        if (null == locale) {
            return;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        context.getBaseContext().getResources().updateConfiguration(config, context.getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Locale.setDefault is process-wide, so it also changes default-locale behavior elsewhere, for
     * example the SimpleDateFormat in getDateString.
     */
    public static Locale changeLocale(MpayConfig.GameLanguage language) {
        Locale locale = getLocale(language);
        if (null != locale) {
            Locale.setDefault(locale);
        }
        return locale;
    }

    /**
     * For target SDK 23+ it uses ContextCompat, which reports the grant state. Below that it uses
     * PermissionChecker, which can also report a denial through app ops. Any exception, including
     * a null context, returns false.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        try {
            int targetSdkVersion = getTargetSdkVersion(context);
            int permissionResult;
            if (targetSdkVersion >= Build.VERSION_CODES.M) {
                permissionResult = ContextCompat.checkSelfPermission(context, permission);
            } else {
                permissionResult = PermissionChecker.checkSelfPermission(context, permission);
            }
            return permissionResult == PackageManager.PERMISSION_GRANTED;
        } catch (NullPointerException e) {
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * On API 22+ all cookies are removed asynchronously with no callback. Older versions need a
     * CookieSyncManager instance before the synchronous removeAllCookie. Failures are logged by
     * message only.
     */
    public static void clearWebCache(Activity activity) {
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
            } else {
                CookieSyncManager.createInstance(activity);
                CookieManager.getInstance().removeAllCookie();
            }
        } catch (Exception e) {

            Logging.log(e.getMessage());
        }
    }

    /**
     * Formats the current time as fourteen digits, yyyyMMddHHmmss, in the default time zone and
     * locale. If formatting throws, it returns epoch milliseconds as a decimal string.
     */
    public static String getDateString() {

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date();
        String ret = null;
        try {
            ret = formatter.format(curDate.getTime());
        } catch (Exception e) {
            ret = "" + System.currentTimeMillis();
        }
        return ret;
    }

    /**
     * Returns null when the package lookup fails, when there are no meta-data entries, or when the
     * key is absent. Non-string values go through String.valueOf, so an integer 100 becomes "100".
     */
    @Nullable
    public static String getMetaData(Context context, String key) {

        ApplicationInfo info = null;
        try {
            info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Exception e) {
            return null;
        }

        // metaData is null when the manifest declares no meta-data entries
        if (info.metaData == null) {
            return null;
        }
        Object o = info.metaData.get(key);
        String ret = null;
        if (o != null) {
            ret = String.valueOf(o);
        }
        return ret;
    }

    /**
     * Returns "" for a null context. Otherwise it resolves through getLocalizedResources, so the
     * string follows the game language even when the system language differs. An unknown id throws
     * from Resources.getString.
     */
    @NonNull
    public static String getString(Context context, MpayConfig.GameLanguage language, int id) {
        if (context == null) return "";
        Resources resources = getLocalizedResources(context, language);
        if (resources != null) {
            return resources.getString(id);
        }
        return "";
    }

    /**
     * Raw offset in seconds, ignoring daylight saving. UTC+8 is 28800000 ms and becomes "28800",
     * and UTC-5 becomes "-18000".
     */
    public static String getTimeOffset() {
        int gmtOffset = TimeZone.getDefault().getRawOffset();
        return gmtOffset / 1000 + "";
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Requires both the write-storage permission and the external storage state being mounted.
     */
    public static boolean isSdCardReady(Context context) {
        return checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
