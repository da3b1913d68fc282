/*
 * Maps a LoginType to a pair of resources: a small icon drawable and a display name string. LINE
 * and LINE_GAME share one pair, and GOOGLE picks between two pairs using the login response held
 * by MpayLoginManager. GUEST, INHERIT, UNKNOWN and any unlisted type give null, so callers must
 * handle a missing icon.
 */
package com.netease.mpay.oversea.support;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;

public class PlatformIcon {
    public int iconRes;
    public int nameRes;

    PlatformIcon(int iconRes, int nameRes) {
        this.iconRes = iconRes;
        this.nameRes = nameRes;
    }

    public static PlatformIcon forPlatform(LoginType loginType) {
        PlatformIcon ret = null;
        // Switching on a null loginType throws NullPointerException, so callers must pass a type.
        switch(loginType) {
            case LINE:
            case LINE_GAME:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_line_small, R.string.netease_mpay_oversea__line);
                break;
            case GOOGLE:
                // Reads the shared login response at call time, so the result can change after a
                // new response is fetched or reset() clears it.
                if(MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin()) {
                    ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_google_games_small, R.string.netease_mpay_oversea__google_play);
                } else {
                    ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_google_auth_small, R.string.netease_mpay_oversea__google_auth);
                }
                break;
            case FACEBOOK:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_facebook_small, R.string.netease_mpay_oversea__facebook);
                break;
            case TWITTER:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_twitter_small, R.string.netease_mpay_oversea__twitter);
                break;
            case STEAM:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_steam_small, R.string.netease_mpay_oversea__steam);
                break;
            case DMM:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_dmm_small, R.string.netease_mpay_oversea__dmm);
                break;
            case AMAZON:
                ret = new PlatformIcon(R.drawable.netease_mpay_oversea__ic_amazon_small, R.string.netease_mpay_oversea__amazon);
                break;
            case GUEST:
            case INHERIT:
            case UNKNOWN:
            default:
                break;
        }

        return ret;
    }
}
