/*
 * Decides which login platforms can be offered on this device and builds the language tag for
 * requests. Each platform check combines some of: whether the platform library's class loads
 * through Class.forName, whether required manifest meta-data values are non-empty, the Android API
 * level, and, for Amazon, an asset file. isPlatformAvailable routes a LoginType to these checks,
 * and the getters at the end name the meta-data keys they read.
 */
package com.netease.mpay.oversea.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.MpayConfig;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;

import java.io.IOException;
import java.io.InputStream;

public class PlatformChecker {
    /**
     * AUTO maps to en-US. Any other language gives the lowercase language and region joined by a
     * hyphen, with the region lowercased too; for example, JA with region JP gives ja-jp.
     */
    public static String getLanguageTag() {
        MpayConfig.GameLanguage language = SdkConfig.gameLanguage;
        String tag;
        // Reads the shared SdkConfig.gameLanguage, which starts as EN and is changed by
        // MpayLoginManager.init and setLanguage.
        if (language.getLanguage().equals("AUTO")) {
            tag = "en-US";
        } else {
            tag = language.getLanguage().toLowerCase()+"-"+language.getRegion().toLowerCase();
        }
        Logging.log("language:" + tag);
        if (tag == null || tag.trim().length() <= 0) {
            return "en-US";
        }
        return tag;
    }

    /**
     * A null activity or type gives false. GUEST, INHERIT, UNKNOWN and STEAM need no check, each
     * other listed type goes to its own check, and any unlisted type falls to default and gives
     * false.
     */
    public static boolean isPlatformAvailable(Activity activity, LoginType loginType, String gameCode) {
        if (activity == null || loginType == null) {
            return false;
        }
        boolean ret = false;
        switch (loginType) {
            case GUEST:
            case INHERIT:
            case UNKNOWN:
            case STEAM:
                ret = true;
                break;
            case TWITTER:
                ret = isTwitterAvailable(activity);
                break;
            case GOOGLE:
                ret = isGoogleSignInAvailable(activity, gameCode);
                break;
            case LINE:
                ret = isLineAvailable(activity);
                break;
            case LINE_GAME:
                ret = isLineGameAvailable(activity);
                break;
            case DMM:
                ret = isDmmAvailable(activity);
                break;
            case AMAZON:
                ret = isAmazonAvailable(activity);
                break;
            case FACEBOOK:
                ret = isFacebookAvailable();
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * True only when Play services reports ConnectionResult.SUCCESS; any other status counts as
     * unavailable.
     */
    public static boolean isGoogleServicesAvailable(Activity activity) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int code = availability.isGooglePlayServicesAvailable(activity);
        return code == ConnectionResult.SUCCESS;
    }

    /**
     * Requires a non-empty web client id plus one of two Google libraries chosen by gameCode. A
     * gameCode of "games" needs the Games class; any other or empty code needs the Auth class.
     */
    private static boolean isGoogleSignInAvailable(Activity activity, String gameCode) {
        return (isGamesAvailable(gameCode) || isGoogleAuthAvailable(gameCode))
                && !TextUtils.isEmpty(PlatformChecker.getGoogleWebClientId(activity));
    }

    private static boolean isGamesAvailable(String gameCode) {
        boolean ret = false;
        try {
            // The class is only probed for presence on the classpath; it is not used further.
            Class.forName("com.google.android.gms.games.Games");
            ret = !TextUtils.isEmpty(gameCode) && gameCode.equals("games");
        } catch (ClassNotFoundException e) {
        }
        return ret;
    }

    private static boolean isGoogleAuthAvailable(String gameCode) {
        boolean ret = false;
        try {
            Class.forName("com.google.android.gms.auth.api.Auth");
            // Uses the opposite gameCode test from isGamesAvailable, so at most one of the two
            // checks passes for a given code.
            ret = TextUtils.isEmpty(gameCode) || !gameCode.equals("games");
        } catch (ClassNotFoundException e) {
        }
        return ret;
    }

    /**
     * Needs the LINE login class, a non-empty channel id and API level 15 (ICE_CREAM_SANDWICH_MR1)
     * or higher. A missing class is logged and gives false.
     */
    public static boolean isLineAvailable(Context ctx) {

        boolean ret = false;
        boolean sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        try {
            Class.forName("com.linecorp.linesdk.auth.LineLoginApi");
            String channelId = getLineChannelId(ctx);
            ret = !TextUtils.isEmpty(channelId) && sdkSupported;
        } catch (ClassNotFoundException e) {
            Logging.logStackTrace(e);
        }
        return ret;
    }

    public static boolean isLineGameAvailable(Context ctx) {
        boolean ret = false;
        try {
            Class.forName("com.linecorp.lgcorelite.LGCoreLiteAPI");
            ret = !TextUtils.isEmpty(getLineGameAppId(ctx));
        } catch (ClassNotFoundException e) {
            Logging.logStackTrace(e);
        }
        return ret;
    }

    /**
     * Needs the Twitter core class, both key and secret in meta-data, and API level 14 or higher.
     * The initial true is overwritten on every path.
     */
    private static boolean isTwitterAvailable(Activity activity) {
        boolean ret = true;
        String twitterKey = getTwitterKey(activity);
        String twitterSecret = getTwitterSecret(activity);
        boolean twitterKeyDone = !TextUtils.isEmpty(twitterKey) && !TextUtils.isEmpty(twitterSecret);
        boolean sdkSupport = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        try {
            Class.forName("com.twitter.sdk.android.core.TwitterCore");
            if (twitterKeyDone && sdkSupport) {
                ret = true;
            } else {
                ret = false;
            }
        } catch (ClassNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    private static boolean isFacebookAvailable() {
        // Level 14 is ICE_CREAM_SANDWICH; no meta-data is checked for this platform.
        boolean ret = Build.VERSION.SDK_INT >= 14;
        try {
            Class.forName("com.facebook.FacebookSdkVersion");
        } catch (ClassNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Needs the Amazon authorization class and an api_key.txt asset. The file is only opened to
     * show it exists and is closed in finally, and any exception before the open succeeds leaves
     * the result false.
     */
    private static boolean isAmazonAvailable(Context ctx) {
        boolean ret = false;
        InputStream is = null;
        try {
            Class.forName("com.amazon.identity.auth.device.api.authorization.AuthorizationManager");
            is = ctx.getAssets().open("api_key.txt");
            ret = true;

        } catch (ClassNotFoundException e) {
            Logging.logStackTrace(e);
        } catch (IOException e) {
            Logging.logStackTrace(e);
        } catch (Exception e) {
            Logging.logStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    Logging.logStackTrace(e);
                }
            }
        }
        return ret;
    }

    /**
     * All five DMM values (app id, client id and secret, consumer key and secret) must be
     * non-empty; a single missing value makes the platform unavailable.
     */
    public static boolean isDmmAvailable(Context context) {
        boolean ret = false;
        try {
            Class.forName("com.dmm.android.sdk.olgid.app.auth.DmmOlgIdAuthFragmentActivity");
            ret = !TextUtils.isEmpty(getDmmAppId(context))
                    && !TextUtils.isEmpty(getDmmClientId(context))
                    && !TextUtils.isEmpty(getDmmClientSecret(context))
                    && !TextUtils.isEmpty(getDmmConsumerKey(context))
                    && !TextUtils.isEmpty(getDmmConsumerSecret(context));
        } catch (ClassNotFoundException e) {
            Logging.logStackTrace(e);
        }
        return ret;
    }

    /**
     * Checks that the Play Games app package is installed only when the held login response is a
     * Google Games login; otherwise it returns true.
     */
    public static boolean isGooglePlayGamesInstalled(Activity activity) {
        boolean ret = true;
        if (MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin()) {
            try {
                PackageInfo pi = activity.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
                ret = (pi != null);
            } catch (PackageManager.NameNotFoundException e) {
                ret = false;
            }
        }
        return ret;
    }


    /**
     * These getters return the manifest meta-data values under the shown keys, and the checks
     * above treat an empty result as not configured.
     */
    public static String getLineChannelId(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.line.CHANNEL_ID");
    }

    public static String getGoogleWebClientId(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.WEB_CLIENT_ID");
    }

    public static String getTwitterKey(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.twitter.KEY");
    }

    public static String getTwitterSecret(Activity activity) {
        return Utils.getMetaData(activity, "com.netease.mpay.oversea.twitter.SECRET");
    }

    public static String getDmmAppId(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.dmm.AppId");
    }

    public static String getDmmConsumerKey(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.dmm.ConsumerKey");
    }

    public static String getDmmConsumerSecret(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.dmm.ConsumerSecret");
    }

    public static String getDmmClientId(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.dmm.ClientId");
    }

    public static String getDmmClientSecret(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.dmm.ClientSecret");
    }

    public static String getLineGameAppId(Context ctx) {
        return Utils.getMetaData(ctx, "com.netease.mpay.oversea.line.game.appid");
    }

}
