/*
 * Adapts the ad SDK as a channel that has no real account or payment. init passes the game id and
 * the EB feature flag into AdvertMgr, starts it, and always reports success. login sets fixed
 * placeholder credentials and finishes at once. Custom events are sent once for each channel
 * listed in the event's ad_channel field.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNGAdvert extends SdkBase {
    private static final String TAG = "UniSDK ngadvert";

    private static final String CHANNEL = "ngadvert";
    private static final String SDK_VERSION = "1.0";

    public SdkNGAdvert(Context context) {
        super(context);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    @Override
    public void init(OnFinishInitListener onFinishInitListener) {
        UniSdkUtils.d(TAG, "init...");
        // The game id is passed on only when it is non-empty, so AdvertMgr never receives an empty
        // value.
        if (!TextUtils.isEmpty(SdkMgr.getInst().getPropStr("JF_GAMEID"))){
            AdvertMgr.getInst().setPropStr("JF_GAMEID", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        }
        if (SdkMgr.getInst().hasFeature("EB")) {
            AdvertMgr.getInst().setPropStr("EB","1");
        }
        // Properties are set before this call so that AdvertMgr can read them during its own init.
        AdvertMgr.getInst().init(myCtx);
        // Success is reported without waiting for any result from AdvertMgr.
        onFinishInitListener.finishInit(0);
    }

    @Override
    public void login() {
        // These fixed placeholders are what getLoginUid and getLoginSession return while hasLogin
        // is true.
        setPropStr("UIN","NGAdvertUid");
        setPropStr("SESSION","NGAdvertSession");
        setPropInt("LOGIN_STAT", 1);
        this.loginDone(0);
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public String getLoginUid() {
        return hasLogin() ? this.getPropStr("UIN") : "";
    }

    @Override
    public String getLoginSession() {
        // When not logged in, the UID falls back to an empty string and the session to
        // "not_login".
        return hasLogin() ? this.getPropStr("SESSION") : "not_login";
    }

    @Override
    public void upLoadUserInfo() {
        //nothing to do
    }

    @Override
    public void logout() {
        //nothing to do
    }

    @Override
    public void openManager() {
        //nothing to do
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected void trackCustomEvent(String eventName, String jsonContent) {
        if (TextUtils.isEmpty(eventName)) {
            UniSdkUtils.w(TAG, "eventName is empty");
            return;
        }
        if (TextUtils.isEmpty(jsonContent)) {
            UniSdkUtils.w(TAG, "json param is empty");
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonContent);
            // getString throws if ad_channel is missing, which lands in the catch below as a parse
            // error.
            String adChannel = jsonObj.getString("ad_channel");
            if (TextUtils.isEmpty(adChannel)) {
                UniSdkUtils.w(TAG, "ad_channel is empty");
                return;
            }
            // remove field ad_channel
            jsonObj.remove("ad_channel");
            // split by ';'
            String[] adChs = adChannel.split(";");
            // split never returns null and drops only trailing empties: "a;;b;" gives
            // ["a","","b"], so an empty channel name can still be sent.
            if(null != adChs && adChs.length > 0){
                for (String adCh: adChs) {
                    // Each channel gets the same payload, which no longer contains ad_channel.
                    AdvertMgr.getInst().trackEvent(eventName, adCh, jsonObj.toString(), null);
                }
            }
        }catch (JSONException e) {
            UniSdkUtils.w(TAG, "json param parse error");
            e.printStackTrace();
        }
    }
}
