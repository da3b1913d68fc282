/*
 * Sends a login or API-auth request to the matching provider auth class, after checking that the
 * current login response has that account bound. startAuth authenticates the stored login channel
 * for the caller, then quietly re-authenticates each other LINE game type the login info supports,
 * with no callback. checkApiAuth and syncApiAuth read the stored login info for a game id and, for
 * type 10 when the LINE game platform is available, hand off to LineGameAuth. Every other path
 * reports a numeric code straight to the callback and returns true; false means the activity or
 * callback was unusable.
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.PlatformChecker;

public class AuthDispatcher {
    /**
     * Channels that get an extra auth with no callback after the main one; this array has one
     * entry.
     */
    private static final LoginType lineGameTypes[]={
            LoginType.LINE_GAME,
    };

    public static void startAuth(Activity context, LoginInfo loginData, AuthCallback callback) {
        // Returns without calling back, so a caller waiting on the callback hears nothing when the
        // activity is gone or the login data is incomplete.
        if (context == null || context.isFinishing()||loginData==null||loginData.supportedChannels==null) {
            return;
        }
        authWithProvider(context, loginData.channel, callback);
        // Example: channel LINE with LINE_GAME in supportedChannels authenticates LINE for the
        // caller, then LINE_GAME with a null callback. When the channel is LINE_GAME itself, the
        // loop skips it so it is not started twice.
        for (LoginType loginType : lineGameTypes) {
            //make sure multi line game api auth
            if (loginType == loginData.channel || !loginData.supportedChannels.contains(loginType)) {
                continue;
            }
            authWithProvider(context, loginType, null);
        }
    }

    private static void authWithProvider(Activity context, LoginType loginType, AuthCallback callback) {
        // Each provider branch needs both a matching type and a bound account. A matching type
        // whose account is not bound falls through to the final else and fails with -1. GUEST
        // needs no binding and succeeds with a null uid and token.
        if (loginType.equals(LoginType.GOOGLE) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.GOOGLE)) {
            GoogleAuth googleAuth = new GoogleAuth();
            googleAuth.connect(context, callback);
        } else if (loginType.equals(LoginType.FACEBOOK) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.FACEBOOK)) {
            FacebookAuth facebookAuth = new FacebookAuth();
            facebookAuth.authorize(context, callback);
        } else if (loginType.equals(LoginType.TWITTER) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.TWITTER)) {
            TwitterAuth twitterAuth = new TwitterAuth();
            twitterAuth.authorize(context, callback);
        } else if (loginType.equals(LoginType.LINE) && MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE)) {
            LineAuth lineAuth = new LineAuth();
            lineAuth.authorize(context, callback);
        }else if (loginType.equals(LoginType.LINE_GAME)&& MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.LINE_GAME)) {
            LineGameAuth lineGameAuth = new LineGameAuth();
            lineGameAuth.loginWithCallback(context,callback);
        }else if (loginType.equals(LoginType.AMAZON)&& MpayLoginManager.getInstance().getLoginResponse().isAccountBound(LoginType.AMAZON)) {
            AmazonAuth amazonAuth = new AmazonAuth();
            amazonAuth.authorize(context,callback);
        } else if(loginType.equals(LoginType.GUEST)) {
            if(callback != null) {
                callback.onSuccess(null, null);
            }
        } else {
            if (callback != null) {
                callback.onFailure(-1);
            }
        }
    }

    public static boolean checkApiAuth(final Activity context, String gameId, final int apiType, final CheckApiAuthCallback callback){
        if (context == null || context.isFinishing()) {
            return false;
        }

        if (callback == null) {
            return false;
        }
        // Built from the game id on each call, so it reads whatever login info is stored for that
        // game at the time.
        ProviderRegistry providerRegistry = new ProviderRegistry(context, gameId);
        LoginInfo loginInfo = providerRegistry.getLoginProvider().getLoginInfo();
        if (loginInfo == null) {
            callback.isAuthValid(301, false);//游戏调用了登录api，但是还未登录
            return true;
        }
        // The apiType must be among the channels the stored login supports before any
        // type-specific check runs; otherwise the caller gets 302.
        LoginType supportedLoginType = LoginType.fromValue(apiType);
        if (loginInfo.supportedChannels != null && loginInfo.supportedChannels.contains(supportedLoginType)) {
            // Only type 10 has a handler. A supported type without a case, or type 10 when the
            // platform check fails, yields 304.
            switch (apiType) {
                case 10:
                    if(PlatformChecker.isLineGameAvailable(context)) {
                        LineGameAuth lineGameAuth = new LineGameAuth();
            		    lineGameAuth.checkAuthValid(context,callback);
            	    } else {
            	        callback.isAuthValid(304, false);
            	    }
                    break;
                default:
                    callback.isAuthValid(304, false);
                    break;
            }
        } else {
            callback.isAuthValid(302, false);//不支持该登录api
        }
        return true;
    }

    public static boolean syncApiAuth(final Activity context, String gameId, final int apiType, final SyncApiAuthCallback callback){
        if (context == null || context.isFinishing()) {
            return false;
        }
        if (callback == null) {
            return false;
        }
        ProviderRegistry providerRegistry = new ProviderRegistry(context, gameId);
        LoginInfo loginInfo = providerRegistry.getLoginProvider().getLoginInfo();
        if (loginInfo == null) {
            callback.onFailure(201);//游戏调用了登录api，但是还未登录
            return true;
        }
        // Same gate as checkApiAuth, using the sync path's codes: 202 when the type is
        // unsupported, 205 when there is no handler or the platform is unavailable.
        LoginType supportedLoginType = LoginType.fromValue(apiType);
        if (loginInfo.supportedChannels != null && loginInfo.supportedChannels.contains(supportedLoginType)) {
            switch (apiType) {
                case 10:
                    if(PlatformChecker.isLineGameAvailable(context)) {
                        LineGameAuth lineGameAuth = new LineGameAuth();
                        // The expected uid comes from the login's extra data for this channel.
                        // LineGameAuth accepts a login only if its uid is contained in this value.
                        String expectedUid=LoginInfo.getChannelJson(apiType,loginInfo.extraData);
            		    lineGameAuth.syncLogin(context,expectedUid,callback);
            	    } else {
            	        callback.onFailure(205);
            	    }
                    break;
                default:
                    callback.onFailure(205);
                    break;
            }
        } else {
            callback.onFailure(202);//不支持该登录api
        }
        return true;
    }
}
