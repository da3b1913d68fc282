/*
 * Adapts an overseas account-and-payment SDK, reached through MpayOverseaApi, to the SdkBase
 * channel interface. init builds the API object. Login, bind, logout and account-switch calls
 * forward to it, and shared callback objects turn its results into properties such as UIN, SESSION
 * and BOUND_TYPES before reporting through loginDone or logoutDone. Payments, sharing, ranks,
 * achievements and friend queries go to whichever sibling SDK instances are packed in sdkInstMap
 * or loginSdkInstMap, with the API's payment wall as the payment fallback. For the google_play
 * instance, private listeners are swapped by reflection so that each order with status 2 is
 * matched with cached SKU details and its receipt is uploaded. init must run first, since most
 * methods log an error and return while mSdkInstance is null.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.MpayBindCallback;
import com.netease.mpay.oversea.MpayConfig;
import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.MpayOverseaApi;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.PaymentRequest;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.User;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login state lives both in instance fields and in SdkBase properties. The three callback objects
 * declared at the end are shared by every login, bind and switch call, so their handlers must not
 * keep per-call state.
 */
public class SdkNeteaseGlobal extends SdkBase {
    private static final String TAG = "UniSDK netease_global";
    private static final String CHANNEL = "netease_global";

    /**
     * Returned by getSDKVersion, and with a suffix by getUniSDKVersion.
     */
    private static final String VER = "1.19.4";

    private static final String FACEBOOK_SDK = "facebook_sdk";
    private static final String TWITTER = "twitter";

    private static final String LINE = "line";
    private static final String LINEGAME = "linegame";

    private static final String GOOGLE = "google";

    // payment channels
    private static final String MYCARD = "mycard";
    private static final String AMAZON = "amazon";
    private static final String GOOGLE_PLAY = "google_play";
    /**
     * Priority list that checkOrder uses when the order's own channel is not packed. The first of
     * these keys present in sdkInstMap receives the order, so with both amazon and google_play
     * packed, amazon wins.
     */
    private static final String[] PAY_CHANNELS_ORDER = new String[] {AMAZON, MYCARD, GOOGLE_PLAY};

    /**
     * Created once in init. Most public methods check it for null before use, but switchAccount,
     * getThirdPartyCredentials and uploadRecord assume init has already run.
     */
    private MpayOverseaApi mSdkInstance;
    /**
     * Bound channels converted to UniSDK codes by setLoginType. Reset to null when a login fails
     * for any reason other than ERR_BIND_FAILED.
     */
    private int[] mBoundTypes = null;
    /**
     * UniSDK code of the channel used for the current login. It stays 0 until setLoginType runs,
     * and 0 is also what getUniAuthType gives for unknown types.
     */
    private int mLoginType = 0;
    /**
     * Channel names parallel to mBoundTypes. hasAuthTypeName scans this array, so null means
     * nothing counts as bound.
     */
    private String []mBoundTypeNames = null;
    /**
     * Starts as "unlogin", the same string getUniAuthTypeName returns for an unknown type.
     */
    private String mLoginTypeName = "unlogin";

    /**
     * Filled asynchronously by getLineGameUid, and only after a linegame login. It holds the
     * previous value or "" until the credentials callback arrives, so getJfQueryOrderlMap may send
     * an empty mid if an order query runs first.
     */
    private String lineGameMid = "";

    public SdkNeteaseGlobal( Context ctx ){
        super( ctx );
    }

    @Override
    public void init(OnFinishInitListener initListener) {
        UniSdkUtils.i(TAG,"try netease init current thread:"+Thread.currentThread().getId()) ;
        setFeature("FEATURE_HAS_GUEST",true);
        setFeature("FEATURE_HAS_GUEST_BIND",true);
        setFeature("FEATURE_HAS_SHARE", true);
        setFeature("FEATURE_NEED_UNITED_LOGIN",true);
        setFeature("FEATURE_HAS_QUERYSKUDETAILS",true);
        setFeature("FEATURE_HAS_ACHIEVEMENT",true);

        setFeature("FEATURE_HAS_MANAGER", true);
        setFeature("FEATURE_HAS_SWITCH_ACCOUNT", true);
        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_FRIEND", true);
        setFeature("FEATURE_HAS_RANK", true);


        String appId = getPropStr("APPID");
        // LANGUAGE_CODE is read once here. The extendFunc "setLanguage" method re-reads it later
        // to apply a changed value.
        MpayConfig.GameLanguage language = getLanguage();// may be modify after init
        // The cast requires myCtx to be an Activity. Any other Context throws ClassCastException
        // here, leaving mSdkInstance null so later calls log "uninitialized".
        mSdkInstance = new MpayOverseaApi((Activity)myCtx, appId, getAppChannel(), super.getDeviceId(), language);
        // Debug is on if setDebugMode(true) ran before init, or if a file named
        // netease_global_debug_on exists in the app's external files directory. setDebugMode after
        // init never reaches the API object.
        boolean openDebug = debugMode || new File(myCtx.getExternalFilesDir(null), "netease_global_debug_on").exists();
        UniSdkUtils.i(TAG, "openDebug=" + openDebug);
        mSdkInstance.enableDebugMode(openDebug);

        // Defaults to 1, so permission requests are enabled unless the config sets another value.
        // Any value other than 1, not only 0, disables them.
        int enableRequestSdcard = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1);
        mSdkInstance.enableRequestSdcardPermission(enableRequestSdcard == 1);

        // Country code of the device locale, for example "TW" for a zh_TW locale. It is stored on
        // the SdkMgr instance as line_region and read back in getJfQueryOrderlMap.
        String regionCode = myCtx.getResources().getConfiguration().locale.getCountry();
        SdkMgr.getInst().setPropStr("line_region", regionCode);


        // A null listener is allowed, and init then simply finishes silently.
        if (null != initListener) {
            initListener.finishInit( 0 );
        }
    }

    @Override
    public void setOrderListener(OnOrderCheckListener orderL, int thread) {
        super.setOrderListener(orderL, thread);
        resetOrderCallback();
    }

    @Override
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int thread) {
        super.setQuerySkuDetailsListener(listener, thread);
        resetQuerySkuCallback();
    }

    /**
     * Used for single-channel binds that guestBind starts with a nonzero BIND_TYPE. Success goes
     * through the same didBind path as a finished login dialog.
     */
    private class SingleBindCallback implements MpayBindCallback {

        @Override
        public void onBindSuccess(User user) {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + ": " + user);
            if (null != user) {
                UniSdkUtils.i(TAG, String.format(
                        Locale.US,
                        getClass().getSimpleName() + "-onBindSuccess, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid, user.deviceId
                ));
            }
            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            // Failure is only logged and recorded. No loginDone is sent, so the existing login and
            // bound data stay as they were.
            UniSdkUtils.w(TAG, String.format(Locale.US, getClass().getSimpleName() + "-onFailure, code=%d, msg=%s", code, msg));
            saveClientLog("func", "MpayBindCallback.onFailure", "step", "loginDone", "raw_code", ""+code, "raw_msg", msg);
        }

        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onUserLogout");
            // Common properties are cleared before logoutDone(3), so listeners already see the
            // logged-out state when the callback arrives.
            resetCommonProp();
            logoutDone(3);
        }
    }

    /**
     * Refreshes bound-channel data from the user and reports loginDone(13). A null user is ignored
     * with no callback at all. Unlike onLoginSuccess, it does not rewrite UIN, SESSION or
     * DEVICE_ID.
     */
    private void didBind(User user) {
        if (null == user) {
            return;
        }
        String boundTypesStr = "boundTypes=" + Arrays.toString(user.boundTypes);
        UniSdkUtils.i(TAG, "onBindSuccess," + boundTypesStr);
        setLoginType(user);
        // Must follow setLoginType, because getLineGameUid decides from the mLoginTypeName that
        // setLoginType has just written.
        getLineGameUid();

        // The log names onDialogFinish even when a SingleBindCallback bind success led here, since
        // both paths share this method.
        saveClientLog(
                "func", "MpayLoginCallback.onDialogFinish",
                "step", "loginDone",
                "unisdk_code", "13",
                "raw_code", "onDialogFinish",
                "raw_msg", boundTypesStr
        );
        loginDone(13);
    }

    /**
     * Matching is exact and case-sensitive, so "zh_cn", a missing value or an unlisted code all
     * fall back to EN. ZH_HANS and ZH_CN both give ZH_CN; ZH_HANT and ZH_HK both give ZH_HK.
     */
    private MpayConfig.GameLanguage getLanguage() {
        String language = getPropStr("LANGUAGE_CODE");
        MpayConfig.GameLanguage setLanguage = MpayConfig.GameLanguage.EN;

        if ("ZH_HANS".equals(language) || "ZH_CN".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.ZH_CN; // 中国大陆
        } else if ("ZH_HANT".equals(language) || "ZH_HK".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.ZH_HK; // 港澳
        } else if ("ZH_TW".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.ZH_TW; // 台湾
        } else if ("EN".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.EN; // 英语
        } else if ("PT".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.PT; // 葡萄牙语
        } else if ("RU".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.RU; // 俄语
        } else if ("DE".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.DE; // 德语
        } else if ("ES".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.ES; // 西班牙语
        } else if ("JA".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.JA; // 日语
        } else if ("KO".equals(language)) {
            setLanguage = MpayConfig.GameLanguage.KO; // 韩语
        }

        return setLanguage;
    }


    /**
     * One shared instance serves manual, channel and migration-code logins and account switching.
     * AutoLoginCallback and CenterCallback subclass it and override only onFailure.
     */
    private class LoginCallback implements MpayLoginCallback {

        @Override
        public void onLoginSuccess(User user) {
            // Unlike onDialogFinish, this handler does not null-check user, so it relies on the
            // API always passing a user on success.
            String loginSuccessStr = String.format(Locale.US, getClass().getSimpleName() + "-onLoginSuccess, uid=%s, devId=%s", user.uid, user.deviceId);
            UniSdkUtils.i(TAG, loginSuccessStr);

            String boundTypesStr = ", boundTypes=" +  Arrays.toString(user.boundTypes)+", loginType="+user.loginType;
            UniSdkUtils.i(TAG, "onLoginSuccess"+boundTypesStr);

            // These properties are written before loginDone, so getLoginUid, getLoginSession and
            // getDeviceId already return the new values when the game handles the callback.
            setPropStr("UIN", user.uid);
            setPropStr("SESSION", user.token);
            setPropStr("DEVICE_ID", user.deviceId);
            // Runs before getLineGameUid, which reads the login type name set here.
            setLoginType(user);

            setPropInt("LOGIN_STAT", 1);

            setJFSauth("deviceid", user.deviceId, false);
            getLineGameUid();

            saveClientLog(
                    "func", "MpayLoginCallback.onLoginResult",
                    "step", "loginDone",
                    "unisdk_code", "0",
                    "raw_code", "onLoginSuccess",
                    "raw_msg", loginSuccessStr+boundTypesStr);
            loginDone(0);
        }

        @Override
        public void onDialogFinish(User user) {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + ": " + user);
            if (null != user) {
                UniSdkUtils.i(TAG, String.format(
                        Locale.US,
                        getClass().getSimpleName() + "-onDialogFinish, thread=%d, uid=%s, devId=%s",
                        Thread.currentThread().getId(), user.uid, user.deviceId
                ));
            }
            didBind(user);
        }

        @Override
        public void onFailure(int code, String msg) {
            UniSdkUtils.w(TAG, String.format(Locale.US, getClass().getSimpleName()+"-onFailure, code=%d, msg=%s", code, msg));
            // -1 survives only for ERR_BIND_FAILED and appears only in the client log. Every other
            // code becomes 10 and is reported via loginDone.
            int unisdkCode = -1;
            switch (code) {
                // A bind failure inside the login dialog keeps the current login and bound data,
                // and fires no loginDone.
                case ERR_BIND_FAILED:
                    UniSdkUtils.i(TAG, "bind cancel or failure.");
                    break;
                default:
                    // Other failures clear the bound arrays and common properties, so isBinded
                    // returns false for every name afterwards.
                    mBoundTypes = null;
                    mBoundTypeNames = null;
                    resetCommonProp();
                    unisdkCode = 10;
                    loginDone(unisdkCode);
                    break;
            }
            saveClientLog("func", "MpayLoginCallback.onFailure", "step", "loginDone", "unisdk_code", ""+unisdkCode, "raw_code", ""+code, "raw_msg", msg);
        }

        @Override
        public void onUserLogout() {
            UniSdkUtils.i(TAG, getClass().getSimpleName() + "-onUserLogout");
            resetCommonProp();
            logoutDone(3);
        }
    }

    /**
     * On auto-login failure, CAN_RETRY_AUTO_LOGIN is set from the API's judgement of the code. It
     * is written before super.onFailure, so it is readable when loginDone(10) reaches the game.
     * Success does not touch it, so a value from an earlier failure persists.
     */
    private class AutoLoginCallback extends LoginCallback {
        @Override
        public void onFailure(int code, String msg) {
            setPropInt("CAN_RETRY_AUTO_LOGIN", MpayOverseaApi.canRetryAutoLogin(code) ? 1 : 0);// 仅在自动登录失败后生效
            super.onFailure(code, msg);
        }
    }

    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount");
        try {
            mSdkInstance.presentAccountSwitch(mLoginCallback);
        } catch (Exception e){
            UniSdkUtils.w(TAG,e.getMessage());
        }
    }

    /**
     * Read only in init, so it must be set before init to matter.
     */
    private boolean debugMode = false;

    @Override
    public void setDebugMode(boolean mode){
        UniSdkUtils.i(TAG, "setDebugMode to "+mode);
        debugMode = mode;
    }

    @Override
    public String getLoginSession() {
        String ret;
        if (null == mSdkInstance) {
            ret = "not_login";
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
        } else {
            if (!hasLogin()) {
                ret = "not_login";
            } else {
                ret = getPropStr("SESSION");
            }
        }
        return ret;
    }

    @Override
    public String getDeviceId() {
        String ret;
        if (null == mSdkInstance) {
            ret = "";
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
        } else {
            if (!hasLogin()) {
                ret = "";
            } else {
                ret = getPropStr("DEVICE_ID");
            }
        }

        return ret;
    }

    @Override
    public String getLoginUid() {
        String ret;
        if (null == mSdkInstance) {
            ret = "";
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
        } else {
            if (!hasLogin()) {
                ret = "";
            } else {
                ret = getPropStr("UIN");
            }
        }

        return ret;
    }

    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        Map<String, String> sdkParams = new HashMap<>();

        sdkParams.put("region", SdkMgr.getInst().getPropStr("line_region"));
        UniSdkUtils.d(TAG, "getJfQueryOrderlMap mid: "+lineGameMid);
        sdkParams.put("mid", lineGameMid);

        return sdkParams;
    }

    @Override
    public void checkOrder( final OrderInfo order ) {
        UniSdkUtils.i(TAG, "checkOrder: " + OrderInfo.obj2Json(order));
        String orderChannel = order.getOrderChannel();

        if (sdkInstMap.containsKey(orderChannel)) {
            UniSdkUtils.i(TAG, orderChannel + " checkOrder");

            order.setOrderChannel(orderChannel);
            sdkInstMap.get(orderChannel).checkOrder(order);
        } else {
            // first packed payment channel in PAY_CHANNELS_ORDER handles the order
            for (String channel : PAY_CHANNELS_ORDER) {
                if (sdkInstMap.containsKey(channel)) {
                    UniSdkUtils.i(TAG, channel + " checkOrder");

                    order.setOrderChannel(channel);
                    sdkInstMap.get(channel).checkOrder(order);

                    return;
                }
            }
            // no payment channel packed: fall back to the payment wall
            if (null != mSdkInstance) {
                UniSdkUtils.i(TAG, "netease_global payment-wall");
                // Reached only when no payment channel is packed. If mSdkInstance is also null,
                // nothing happens and checkOrderDone is never called.
                PaymentRequest.Builder builder = new PaymentRequest.Builder();
                builder.setCurrency(order.getOrderCurrency());
                builder.setGoodsCount(order.getCount());
                builder.setGoodsID(order.getProductId());
                builder.setGoodsName(order.getProductName());
                builder.setOrderID(order.getOrderId());
                // The total is the current unit price times the count, so a price of 6 with count
                // 3 sends 18.
                builder.setPrice(order.getProductCurrentPrice() * order.getCount());
                // The whole order is attached as JSON, so the payment wall receives every
                // OrderInfo field.
                builder.setOrderInfo(OrderInfo.obj2Json(order));
                mSdkInstance.pay(builder.build(), new PaymentCallback() {
                    @Override
                    public void onPaymentFinish(int code) {
                        UniSdkUtils.i(TAG, "onPaymentFinish: " + code);

                        // 2000 becomes status 2 and 2002 becomes 11. Any other code becomes 3,
                        // with the raw code stored as the error reason string, so code 7 gives
                        // reason "7".
                        if (2000 == code) {
                            order.setOrderStatus( 2 );
                        } else if (2002 == code){
                            order.setOrderStatus( 11 );
                        } else {
                            order.setOrderStatus( 3 );
                            order.setOrderErrReason( "" + code );
                        }
                        // The log is written before checkOrderDone, so the record exists even if
                        // the listener throws.
                        saveClientLog("func", "PaymentCallback.onPaymentFinish", "step", "checkOrderDone", "unisdk_code", ""+order.getOrderStatus(), "raw_code", ""+code);
                        checkOrderDone( order );
                    }
                });
            }
        }
    }

    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        try {
            int loginType = getPropInt("LOGIN_TYPE", 0);
            switch (loginType) {
                case 0:
                    mSdkInstance.login(mLoginCallback);
                    break;
                case 1:
                    mSdkInstance.autoLogin(mAutoLoginCallback);
                    break;
                case 2:
                    // Passing "" makes getMpayLoginType read the AUTH_CHANNEL property instead.
                    int mpayLoginType = getMpayLoginType("");
                    // When the needed library is not packed, only a warning is logged and the game
                    // gets no loginDone.
                    if (is3rdLibValid(mpayLoginType)) {
                        mSdkInstance.channelLogin(mpayLoginType, mLoginCallback);
                    } else {
                        UniSdkUtils.w(TAG, "library not support this channel login type");
                    }
                    break;
                case 3:
                    mSdkInstance.migrateCodeLogin(mLoginCallback);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Exceptions are printed but never reported through loginDone.
            e.printStackTrace();
        }

    }

    @Override
    public void guestBind() {
        UniSdkUtils.i(TAG, "bind guest");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        int bindType = getPropInt("BIND_TYPE", 0);
        try {
            if (bindType == 0) {
                mSdkInstance.openBindCenter(mCenterCallback);
            } else {
                int mpayLoginType = getMpayLoginType("");

                if ( is3rdLibValid( mpayLoginType ) ){
                    mSdkInstance.bind( mpayLoginType, mBindCallback );
                } else {
                    UniSdkUtils.w(TAG, "library not support this channel bind type");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isBinded(String authTypeName) {
        return hasAuthTypeName(authTypeName);
    }

    @Override
    public void openManager(){
        UniSdkUtils.i(TAG, "user center");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }

        try {
            mSdkInstance.openUserCenter(mCenterCallback);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        if (null == mSdkInstance) {
            UniSdkUtils.e(TAG, "SDK is uninitialized!");
            return;
        }
        mSdkInstance.logout();
        resetCommonProp();
        logoutDone( 0 );
    }

    @Override
    public String getChannel(){
        return CHANNEL;
    }

    @Override
    public void upLoadUserInfo(){
        if(mSdkInstance== null){
            UniSdkUtils.e(TAG,"SDK not init.");
        }else {
            UniSdkUtils.i(TAG,"call upLoadUserInfo...");
            Map<String, String> roleInfo = new HashMap<>();
            roleInfo.put("role_id", getPropStr("USERINFO_UID"));
            roleInfo.put("nickname", getPropStr("USERINFO_NAME"));
            roleInfo.put("grade", getPropStr("USERINFO_GRADE"));
            roleInfo.put("host_id", getPropStr("USERINFO_HOSTID"));
            roleInfo.put("host_name", getPropStr("USERINFO_HOSTNAME"));
            roleInfo.put("type_id", getPropStr("USERINFO_ROLE_TYPE_ID"));
            roleInfo.put("type_name", getPropStr("USERINFO_ROLE_TYPE_NAME"));
            roleInfo.put("menpai_id", getPropStr("USERINFO_MENPAI_ID"));
            roleInfo.put("menpai_name", getPropStr("USERINFO_MENPAI_NAME"));
            roleInfo.put("capability", getPropStr("USERINFO_CAPABILITY"));
            roleInfo.put("vip", getPropStr("USERINFO_VIP"));
            roleInfo.put("gang_id", getPropStr("USERINFO_GANG_ID"));
            roleInfo.put("gang_name", getPropStr("USERINFO_ORG"));
            roleInfo.put("region_id", getPropStr("region_id"));
            roleInfo.put("region_name", getPropStr("region_name"));


            mSdkInstance.syncRoleInfo(getLoginUid(), roleInfo);
            UniSdkUtils.i(TAG,"upLoadUserInfo roleInfo:"+roleInfo);
        }
    }

    @Override
    public int getAuthType() {
        return mLoginType;
    }

    @Override
    public String getAuthTypeName() {
        return mLoginTypeName;
    }

    @Override
    public String getSDKVersion() {
        return VER;
    }

    @Override
    public String getUniSDKVersion() {
        return getSDKVersion() + "(1)";
    }


    @Override
    public void extendFunc(String message){
        UniSdkUtils.i(TAG,"extendFunc: "+message);
        if(mSdkInstance!=null){
            try {
                JSONObject obj = new JSONObject(message);
                String methodId = obj.optString("methodId");
                if("setLanguage".equalsIgnoreCase(methodId)){
                    // Re-reads LANGUAGE_CODE, so the game must set that property before sending
                    // "setLanguage".
                    mSdkInstance.setLanguage(getLanguage());
                }
                // This starts a separate chain from the setLanguage check. "setLanguage" matches
                // none of its branches, so only one action ever runs.
                if("enableRequestSdcardPermission".equalsIgnoreCase(methodId)){
                    int enableRequestSdcard = getPropInt("ENABLE_REQUEST_SDCARD_PERMISSION", 1);
                    mSdkInstance.enableRequestSdcardPermission(enableRequestSdcard == 1);
                }else if ("generateMigrateCode".equalsIgnoreCase(methodId)) {
                    // Every result of generateMigrateCode is only logged; nothing is reported back
                    // to the game.
                    mSdkInstance.generateMigrateCode(new MpayLoginCallback() {
                        @Override
                        public void onLoginSuccess(User user) {
                            UniSdkUtils.i(TAG,"generateMigrateCode-onLoginSuccess: "+user);
                        }

                        @Override
                        public void onDialogFinish(User user) {
                            UniSdkUtils.i(TAG,"generateMigrateCode-onDialogFinish: "+user);
                        }

                        @Override
                        public void onFailure(int i, String s) {
                            UniSdkUtils.e(TAG,"generateMigrateCode-onFailure: "+i+"/"+s);
                        }

                        @Override
                        public void onUserLogout() {
                            UniSdkUtils.i(TAG,"generateMigrateCode-onUserLogout");
                        }
                    });
                }else if ("getThirdPartyCredentials".equalsIgnoreCase(methodId)) {
                    // A null callback means the result is returned through extendFuncCall as the
                    // request JSON plus added fields.
                    getThirdPartyCredentials(obj, null);
                }else if ("isThirdPartyAuthValid".equalsIgnoreCase(methodId)) {
                    isThirdPartyAuthValid(obj);
                }
            }catch (Exception e){}
        }
    }

    /**
     * The channel comes from AUTH_CHANNEL in the request JSON, defaulting to "linegame". obj is
     * filled in place and echoed back, so methodId and any caller fields return with the result.
     * Failure always goes to extendFuncCall, even when uCallback is set. A linegame share or
     * friend query whose credentials fail therefore surfaces as an extendFunc reply, and the
     * forwarded call is never made.
     */
    private void getThirdPartyCredentials(final JSONObject obj, final UniThirdPartyCredentialsCallback uCallback){
        String authChannel = obj.optString("AUTH_CHANNEL", "linegame");

        int loginType = getMpayLoginType(authChannel);

        UniSdkUtils.d(TAG,"getThirdPartyCredentials loginType:"+loginType);


        mSdkInstance.getThirdPartyCredentials(loginType, new SyncApiAuthCallback() {
            @Override
            public void onFailure(int code) {
                UniSdkUtils.d(TAG,"getThirdPartyCredentials onFailure code:"+code);
                // Codes 201 to 205 pass through unchanged; any other code collapses to 201, so 500
                // is reported as 201.
                int uniCode = 201;
                switch (code){
                    case 201:
                        uniCode = 201;
                        break;
                    case 202:
                        uniCode = 202;
                        break;
                    case 203:
                        uniCode = 203;
                        break;
                    case 204:
                        uniCode = 204;
                        break;
                    case 205:
                        uniCode = 205;
                        break;
                }

                try {
                    obj.putOpt("code", uniCode);
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG,"getThirdPartyCredentials JSONException:"+e.getMessage());
                }
                SdkNeteaseGlobal.this.extendFuncCall(obj.toString());
            }

            @Override
            public void onSuccess(String uid, String token) {
                UniSdkUtils.d(TAG,"getThirdPartyCredentials onSuccess uid:"+uid);
                // With a callback, success goes only to the callback. No JSON reply is sent and
                // the token is not stored.
                if(uCallback == null){
                    try {
                        obj.putOpt("uid", uid);
                        // The token is written under both "result" and "token", so readers of
                        // either key get it.
                        obj.putOpt("result", token);
                        obj.putOpt("token", token);
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG,"getThirdPartyCredentials JSONException:"+e.getMessage());
                    }
                    SdkNeteaseGlobal.this.extendFuncCall(obj.toString());
                }else {
                    uCallback.callback(uid, token);
                }
            }
        });
    }

    /**
     * Same request and reply shape as getThirdPartyCredentials. Status values 300 to 304 pass
     * through unchanged, any other becomes 300, and isValid is forwarded as given.
     */
    private void isThirdPartyAuthValid( final JSONObject obj ){
        String authChannel = obj.optString("AUTH_CHANNEL", "linegame");
        int loginType = getMpayLoginType(authChannel);
        UniSdkUtils.d(TAG,"isThirdPartyAuthValid loginType:"+loginType);
        mSdkInstance.isThirdPartyAuthValid(loginType, new CheckApiAuthCallback() {
            @Override
            public void isAuthValid(int status, boolean isValid) {

                UniSdkUtils.d(TAG,"isThirdPartyAuthValid status:"+status+",isValid:"+isValid);
                int uniStauts = 300;
                switch (status){
                    case 300:
                        uniStauts = 300;
                        break;
                    case 301:
                        uniStauts = 301;
                        break;
                    case 302:
                        uniStauts = 302;
                        break;
                    case 303:
                        uniStauts = 303;
                        break;
                    case 304:
                        uniStauts = 304;
                        break;
                }
                try {
                    obj.putOpt("status", uniStauts);
                    obj.putOpt("isValid", isValid);
                }catch (JSONException e) {
                        UniSdkUtils.d(TAG,"isThirdPartyAuthValid JSONException:"+e.getMessage());
                    }

                SdkNeteaseGlobal.this.extendFuncCall(obj.toString());
            }
        });
    }


    @Override
    public void share(final ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share: " + ShareInfo.obj2JsonStr( shareInfo ));

        int channel = shareInfo.getShareChannel();
        switch ( channel ){
            case 108:
            case 115:
            case 116:
                if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
                    loginSdkInstMap.get(FACEBOOK_SDK).share(shareInfo);
                }else {
                    UniSdkUtils.w(TAG,"没有打包facebook sdk");
                }
                break;
            case 111:
                if(loginSdkInstMap.containsKey(TWITTER)){
                    loginSdkInstMap.get(TWITTER).share(shareInfo);
                }else {
                    UniSdkUtils.w(TAG,"没有打包twitter sdk");
                }
                break;
            case 114:
                if(loginSdkInstMap.containsKey(LINE)){
                    loginSdkInstMap.get(LINE).share(shareInfo);
                }else {
                    UniSdkUtils.w(TAG,"没有打包line sdk");
                }
                break;
            case 300:
                // For linegame, credentials are fetched first, and the share runs only in their
                // success callback.
                if(sdkInstMap.containsKey(LINEGAME)){
                    // No AUTH_CHANNEL is set, so getThirdPartyCredentials uses its default of
                    // linegame.
                    JSONObject json = new JSONObject();
                    try {
                        json.put("methodId", "getThirdPartyCredentials");
                    } catch (JSONException e) {
                    }

                    getThirdPartyCredentials(json, new UniThirdPartyCredentialsCallback() {
                        @Override
                        public void callback(String uid, String token) {
                            sdkInstMap.get(LINEGAME).share(shareInfo);
                        }
                    });
                }else {
                    UniSdkUtils.e(TAG,"no pack linegame");
                }
                break;
            default:
                UniSdkUtils.w(TAG, "没有设置分享渠道：shareInfo.setShareChannel");
                break;
        }
    }

    /**
     * A null or empty argument means the AUTH_CHANNEL property is used, defaulting to "guest".
     * Matching is exact, so "native" maps to Google like "google", while "Facebook" with a capital
     * letter falls through to guest.
     */
    private int getMpayLoginType(String authChannel) {
        if(TextUtils.isEmpty(authChannel)){
            authChannel = getPropStr("AUTH_CHANNEL", "guest");
        }
        int mpayLoginType = User.LOGIN_TYPE_GUEST;
        if("google".equals(authChannel) || "native".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_GOOGLE;
        } else if("facebook".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_FACEBOOK;
        } else if("twitter".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_TWITTER;
        } else if("dmm".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_DMM;
        } else if("steam".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_STEAM;
        } else if("amazon".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_AMAZON;
        } else if("line".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_LINE;
        } else if("linegame".equals(authChannel)){
            mpayLoginType = User.LOGIN_TYPE_LINE_GAME;
        }
        return mpayLoginType;
    }

    /**
     * 设置绑定的渠道信息
     */
    private void setLoginType(User user) {
        //保存绑定渠道的uni类型
        mBoundTypes = new int[user.boundTypes.length];
        //保存绑定渠道的渠道名
        mBoundTypeNames = new String[user.boundTypes.length];
        // Each server type is converted twice, to the UniSDK code and to the channel name, keeping
        // both arrays index-aligned.
        for (int i = 0; i != user.boundTypes.length; i++) {
            mBoundTypes[i] = getUniAuthType(user.boundTypes[i]);
            mBoundTypeNames[i] = getUniAuthTypeName(user.boundTypes[i]);
        }
        //保存登录类型的uni类型
        mLoginType = getUniAuthType(user.loginType);
        //保存登录类型的渠道名
        mLoginTypeName = getUniAuthTypeName(user.loginType);

        // Both lists are joined with commas and no spaces. Bound types Google and guest give
        // BOUND_TYPES "5,2" and BOUND_TYPES_NAME "google,guest"; an empty boundTypes gives "" for
        // both.
        StringBuilder builder = new StringBuilder();
        for (int boundType : mBoundTypes) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(boundType);
        }
        setPropStr("BOUND_TYPES", builder.toString());

        builder = new StringBuilder();
        for (String boundTypesName : mBoundTypeNames) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(boundTypesName);
        }
        setPropStr("BOUND_TYPES_NAME", builder.toString());
    }

    /**
     * 以 linegame 登录时获取 Line 用户id
     */
    private void getLineGameUid(){
        // Decides by the name setLoginType saved, compared case-insensitively. For any other login
        // the mid is cleared, so an earlier LINE id does not leak into later order queries. A
        // failed fetch keeps whatever value was there.
        if (LINEGAME.equalsIgnoreCase(getAuthTypeName())) {
            int authType = getMpayLoginType(LINEGAME);
            UniSdkUtils.d(TAG,"getThirdPartyCredentials loginType:"+authType);
            mSdkInstance.getThirdPartyCredentials(authType, new SyncApiAuthCallback() {
                @Override
                public void onSuccess(String userId, String token) {
                    UniSdkUtils.d(TAG,"getChannelUid by getThirdPartyCredentials onSuccess uid:"+userId);
                    lineGameMid = userId;
                }

                @Override
                public void onFailure(int errorType) {
                    UniSdkUtils.d(TAG,"getChannelUid by getThirdPartyCredentials onFailure code:"+errorType);
                }
            });
        } else {
            lineGameMid = "";
        }
    }

    /**
     * 判断当前有没有绑定指定名字的渠道
     */
    private boolean hasAuthTypeName(String name) {
        // A null array, meaning no login yet or a reset after failure, returns false. The elements
        // are never null, because getUniAuthTypeName always returns a string.
        if (mBoundTypeNames != null) {
            for (String s : mBoundTypeNames) {
                if (s.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 把服务端返回的渠道类型转为 UniSDK 规定的渠道名
     */
    private String getUniAuthTypeName(int mpayAuthType){
        // Unknown types give "unlogin". Facebook maps to "facebook", not the "facebook_sdk" key
        // used for the instance maps.
        String authName ="";
        switch (mpayAuthType) {
            case User.LOGIN_TYPE_GOOGLE:
                authName = GOOGLE;
                break;
            case User.LOGIN_TYPE_LINE:
                authName = LINE;
                break;
            case User.LOGIN_TYPE_LINE_GAME:
                authName = LINEGAME;
                break;
            case User.LOGIN_TYPE_FACEBOOK:
                authName = "facebook";
                break;
            case User.LOGIN_TYPE_AMAZON:
                authName = AMAZON;
                break;
            case User.LOGIN_TYPE_TWITTER:
                authName = TWITTER;
                break;
            case User.LOGIN_TYPE_DMM:
                authName = "dmm";
                break;
            case User.LOGIN_TYPE_GUEST:
                authName = "guest";
                break;
            case User.LOGIN_TYPE_STEAM:
                authName = "steam";
                break;
            default:
                authName = "unlogin";
                break;
        }
        return authName;
    }

    /**
     * 把服务端返回的渠道类型转为 UniSDK 规定的渠道code
     */
    private int getUniAuthType(int mpayAuthType) {
        // Any type not listed keeps 0, matching the initial mLoginType.
        int loginType = 0;
        switch (mpayAuthType) {
            case User.LOGIN_TYPE_GOOGLE:
                loginType = 5;
                break;
            case User.LOGIN_TYPE_LINE:
                loginType = 18;
                break;
            case User.LOGIN_TYPE_LINE_GAME:
                loginType = 19;
                break;
            case User.LOGIN_TYPE_GUEST:
                loginType = 2;
                break;
            case User.LOGIN_TYPE_FACEBOOK:
                loginType = 4;
                break;
            case User.LOGIN_TYPE_TWITTER:
                loginType = 14;
                break;
            case User.LOGIN_TYPE_DMM:
                loginType = 15;
                break;
            case User.LOGIN_TYPE_AMAZON:
                loginType = 17;
                break;
            case User.LOGIN_TYPE_STEAM:
                loginType = 16;
                break;
        }
        return loginType;
    }

    @Override
    public void updateRank(String leaderboardId, double score){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).updateRank(leaderboardId, score);
        }

        if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            loginSdkInstMap.get(FACEBOOK_SDK).updateRank(leaderboardId, score);
        }
    }

    @Override
    public void queryRank(QueryRankInfo queryRank){
        if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            loginSdkInstMap.get(FACEBOOK_SDK).queryRank(queryRank);
        }
    }

    @Override
    public void displayLeaderboard(String leaderboardId){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).displayLeaderboard(leaderboardId);
        }
    }

    @Override
    public void displayAchievement(){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).displayAchievement();
        }
    }

    @Override
    public void updateAchievement(String achievenmentId, int step){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).updateAchievement(achievenmentId, step);
        }

        if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            loginSdkInstMap.get(FACEBOOK_SDK).updateAchievement(achievenmentId, step);
        }
    }

    @Override
    public void updateEvent(String eventId, int incrementAmount){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).updateEvent(eventId, incrementAmount);
        }
    }

    @Override
    public void displayQuests(int[] questSelectors){
        if(loginSdkInstMap.containsKey(GOOGLE)){
            loginSdkInstMap.get(GOOGLE).displayQuests(questSelectors);
        }
    }

    @Override
    public void queryFriendList(){
        String authChannel = getPropStr("AUTH_CHANNEL", "facebook");
        if(LINEGAME.equals(authChannel)) {
            UniSdkUtils.e(TAG, "linegame queryFriendList");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(json, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        sdkInstMap.get(LINEGAME).queryFriendList();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        }else if (loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            UniSdkUtils.e(TAG,"fb queryFriendList");
            loginSdkInstMap.get(FACEBOOK_SDK).queryFriendList();
        }
    }

    @Override
    public void queryFriendListInGame(){
        String authChannel = getPropStr("AUTH_CHANNEL", "facebook");
        if(LINEGAME.equals(authChannel)) {
            UniSdkUtils.e(TAG, "linegame queryFriendListInGame");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(json, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        sdkInstMap.get(LINEGAME).queryFriendListInGame();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        }else if (loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            UniSdkUtils.e(TAG,"fb queryFriendListInGame");
            loginSdkInstMap.get(FACEBOOK_SDK).queryFriendListInGame();
        }
    }

    @Override
    public void queryAvailablesInvitees(){
        if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            loginSdkInstMap.get(FACEBOOK_SDK).queryAvailablesInvitees();
        }
    }

    @Override
    public void queryMyAccount() {
        String authChannel = getPropStr("AUTH_CHANNEL", "facebook");
        if(LINEGAME.equals(authChannel)) {
            UniSdkUtils.e(TAG, "linegame queryMyAccount");
            if (sdkInstMap.containsKey(LINEGAME)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("methodId", "getThirdPartyCredentials");
                } catch (JSONException e) {
                }
                getThirdPartyCredentials(json, new UniThirdPartyCredentialsCallback() {
                    @Override
                    public void callback(String uid, String token) {
                        sdkInstMap.get(LINEGAME).queryMyAccount();
                    }
                });
            } else {
                UniSdkUtils.e(TAG, "no pack linegame");
            }
        }else if (loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            UniSdkUtils.e(TAG,"fb queryMyAccount");
            loginSdkInstMap.get(FACEBOOK_SDK).queryMyAccount();
        }
    }

    @Override
    public boolean hasPlatform(String pkgName){
        boolean hasPlatform = false;
        if(loginSdkInstMap.containsKey(FACEBOOK_SDK)){
            hasPlatform=loginSdkInstMap.get(FACEBOOK_SDK).hasPlatform(pkgName);
        }
        if(loginSdkInstMap.containsKey(TWITTER)){
            hasPlatform=hasPlatform||loginSdkInstMap.get(TWITTER).hasPlatform(pkgName);
        }
        return hasPlatform;
    }

    /**
     * Arguments are key, value pairs; an odd trailing key is dropped, so five arguments give two
     * entries. putOpt skips null values, so a null msg leaves raw_msg out. Any throwable is
     * logged, not rethrown.
     */
    private void saveClientLog(String ...pairs) {
        JSONObject json = new JSONObject();
        try {
            if (null != pairs && 1 < pairs.length) {
                for (int i = 0; i < pairs.length - 1; i += 2) {
                    json.putOpt(pairs[i], pairs[i + 1]);
                }
            }
            super.saveClientLog(null, json.toString());
        } catch (Throwable tr) {
            UniSdkUtils.w(TAG, tr.getMessage());
        }
    }

    /**
     * A receipt waiting for upload. It does not override equals or hashCode, so mCachedSet holds
     * one entry per object, even when two orders share a product.
     */
    static final class PayRecord {
        String orderId;
        String productId;
        String productTitle;
        String purchaseTime;

        String roleId;

        String price;
        String currencyCode;

        /**
         * The product id comes from the order's sdkPids entry for inst's channel, falling back to
         * the generic product id. price and currencyCode stay null until SKU details fill them.
         * purchaseTime is the creation time in milliseconds, and roleId is base's USERINFO_UID.
         */
        static PayRecord newObj(OrderInfo oi, SdkBase inst, SdkBase base) {
            PayRecord pr = new PayRecord();
            pr.orderId = oi.getOrderId();
            String id = oi.getSdkPids().get(inst.getChannel());
            if (TextUtils.isEmpty(id)) {
                id = oi.getProductId();
            }
            pr.productId = id;
            pr.productTitle = oi.getProductName();
            pr.purchaseTime = String.valueOf(System.currentTimeMillis());
            pr.roleId = base.getPropStr("USERINFO_UID");
            return pr;
        }

        /**
         * Field names expected by setReceiptInfo. Null fields are put as null values, not omitted.
         */
        private HashMap<String, String> get() {
            HashMap<String, String> map = new HashMap<>();
            map.put("role_id", roleId);
            map.put("product_id", productId);
            map.put("order_id", orderId);
            map.put("product_name", productTitle);
            map.put("price", price);
            map.put("currency", currencyCode);
            map.put("purchase_time", purchaseTime);
            return map;
        }

        @Override
        public String toString() {
            return "PayRecord{" +
                    "orderId='" + orderId + '\'' +
                    ", productId='" + productId + '\'' +
                    ", productTitle='" + productTitle + '\'' +
                    ", purchaseTime='" + purchaseTime + '\'' +
                    ", roleId='" + roleId + '\'' +
                    ", price='" + price + '\'' +
                    ", currencyCode='" + currencyCode + '\'' +
                    '}';
        }
    }

    /**
     * SKU details by product id. The first details seen for an id win and are never evicted.
     * mCachedSet holds records still waiting for their details.
     */
    private Map<String, SkuDetailsInfo> mCachedSkuDetails = new HashMap<>();
    private Set<PayRecord> mCachedSet = new HashSet<>();

    /**
     * Replaces SdkBase's private querySkuDetailsListener on the google_play instance with a
     * wrapper. The wrapper caches new details, uploads the records waiting for them, then calls
     * whatever listener the field held when wrapped.
     */
    private void resetQuerySkuCallback() {
        UniSdkUtils.i(TAG, "resetQuerySkuCallback: map=" + sdkInstMap);

        if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
            // Set before the reflection runs, so the order path does not retry the install even if
            // reflection fails.
            mQueryRewrite = true;
            UniSdkUtils.i(TAG, "to resetQuerySkuCallback");
            final SdkBase inst = sdkInstMap.get(GOOGLE_PLAY);
            Field f;
            try {
                // wrap the google_play listener to cache sku details before passing them on
                f = SdkBase.class.getDeclaredField("querySkuDetailsListener");
                f.setAccessible(true);
                final OnQuerySkuDetailsListener l = (OnQuerySkuDetailsListener) f.get(inst);
                f.set(inst, new OnQuerySkuDetailsListener() {
                    @Override
                    public void querySkuDetailsFinished(List<SkuDetailsInfo> list) {
                        UniSdkUtils.i(TAG, "querySkuDetailsFinished: " + list);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSkuDetails: " + mCachedSkuDetails);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSet: " + mCachedSet);
                        if (null != list && !list.isEmpty()) {
                            for (SkuDetailsInfo sd : list) {
                                // Only newly cached ids trigger uploadRecordById. Later orders for
                                // an already-cached id are uploaded directly by the order wrapper
                                // instead.
                                if (!mCachedSkuDetails.containsKey(sd.getProductId())) {
                                    mCachedSkuDetails.put(sd.getProductId(), sd);
                                    uploadRecordById(sd.getProductId());
                                }
                            }
                        }
                        // The original listener always gets the full list afterwards, so the game
                        // sees query results whether or not they were cached.
                        if (null != l) {
                            l.querySkuDetailsFinished(list);
                        }
                    }
                });
                UniSdkUtils.i(TAG, "resetQuerySkuCallback set field done");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True once resetQuerySkuCallback has found google_play, so orderCheckDone installs the SKU
     * wrapper at most once.
     */
    private boolean mQueryRewrite = false;

    /**
     * Replaces SdkBase's private orderListener on the google_play instance with a wrapper that
     * queues or uploads receipts before delegating to the original listener.
     */
    private void resetOrderCallback() {
        UniSdkUtils.i(TAG, "resetOrderCallback: map=" + sdkInstMap);
        if (sdkInstMap.containsKey(GOOGLE_PLAY)) {
            UniSdkUtils.i(TAG, "to resetOrderCallback");
            final SdkBase inst = sdkInstMap.get(GOOGLE_PLAY);
            Field f;
            try {
                // wrap the google_play order listener to upload receipts of successful orders
                f = SdkBase.class.getDeclaredField("orderListener");
                f.setAccessible(true);
                final OnOrderCheckListener l = (OnOrderCheckListener) f.get(inst);
                f.set(inst, new OnOrderCheckListener() {

                    @Override
                    public void orderCheckDone(OrderInfo oi) {
                        UniSdkUtils.i(TAG, "orderCheckDone: " + OrderInfo.obj2Json(oi));
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSkuDetails: " + mCachedSkuDetails);
                        UniSdkUtils.i(TAG, "orderCheckDone-mCachedSet: " + mCachedSet);
                        // Only orders with status 2, the value checkOrder's payment wall gives
                        // code 2000, produce receipts. All other statuses are only forwarded.
                        if (2 == oi.getOrderStatus()) {
                            PayRecord pr = PayRecord.newObj(oi, inst, SdkNeteaseGlobal.this);
                            // With cached details, the receipt uploads now. Otherwise the record
                            // is queued and the details for this single product are requested as
                            // "inapp", and the upload happens in the SKU wrapper when they arrive.
                            if (mCachedSkuDetails.containsKey(pr.productId)) {
                                SkuDetailsInfo sdi = mCachedSkuDetails.get(pr.productId);
                                pr.price = sdi.getPrice();
                                pr.currencyCode = sdi.getPriceCurrencyCode();
                                pr.productTitle = sdi.getTitle();
                                uploadRecord(pr);
                            } else {
                                mCachedSet.add(pr);
                                List<String> ids = new LinkedList<>();
                                ids.add(pr.productId);
                                // Makes sure the SKU wrapper is installed before the query.
                                // Without it, the details would go straight to the game and the
                                // queued record would not be matched.
                                if (!mQueryRewrite) {
                                    resetQuerySkuCallback();
                                }
                                inst.querySkuDetails("inapp", ids);
                            }
                        }
                        // The original listener is called after receipt handling, for every
                        // status.
                        if (null != l) {
                            l.orderCheckDone(oi);
                        }
                    }

                    @Override
                    public void orderConsumeDone(OrderInfo oi) {
                        if (null != l) {
                            l.orderConsumeDone(oi);
                        }
                    }
                });
                UniSdkUtils.i(TAG, "resetOrderCallback set field done");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes through the iterator so the set can shrink while it is scanned. Every record waiting
     * for the id is uploaded, so two queued orders of one product are both sent once its details
     * arrive.
     */
    private void uploadRecordById(String id) {
        Iterator<PayRecord> it = mCachedSet.iterator();

        while (it.hasNext()) {
            PayRecord pr = it.next();

            if (pr.productId.equals(id)) {
                SkuDetailsInfo sdi = mCachedSkuDetails.get(pr.productId);

                pr.price = sdi.getPrice();
                pr.currencyCode = sdi.getPriceCurrencyCode();
                pr.productTitle = sdi.getTitle();

                uploadRecord(pr);

                it.remove();
            }
        }
    }

    /**
     * Uses the uid at upload time, which is "" if the user logged out before the SKU details
     * arrived.
     */
    private void uploadRecord(PayRecord pr) {
        UniSdkUtils.i(TAG, "uploadRecord:"+pr);
        mSdkInstance.setReceiptInfo(getLoginUid(), pr.get());
    }


    /**
     * Shared by the bind center and the user center.
     */
    private CenterCallback mCenterCallback = new CenterCallback();

    /**
     * Inherits login, dialog and logout handling from LoginCallback but drops failures, so closing
     * either center does not clear login state or send loginDone(10).
     */
    private class CenterCallback extends LoginCallback {
        @Override
        public void onFailure(int i, String s) {
            // 忽略失败回调
        }
    }

    /**
     * Only Google, checked in loginSdkInstMap, and LINE game, checked in sdkInstMap, are verified.
     * Any other type counts as available, so a Twitter login passes even when twitter is not
     * packed.
     */
    private boolean is3rdLibValid(int mpayType) {
        boolean res = true;
        switch (mpayType) {
            case User.LOGIN_TYPE_GOOGLE:
                res = loginSdkInstMap.containsKey(GOOGLE);
                break;
            case User.LOGIN_TYPE_LINE_GAME:
                res = sdkInstMap.containsKey(LINEGAME);
                break;
            default:
                break;
        }
        return res;
    }

    /**
     * Shared by login, channel login, migration-code login and account switching, so they all
     * report through the same handlers.
     */
    private LoginCallback mLoginCallback = new LoginCallback();

    /**
     * Used only for LOGIN_TYPE 1, so that CAN_RETRY_AUTO_LOGIN is set only after auto-login
     * failures.
     */
    private AutoLoginCallback mAutoLoginCallback = new AutoLoginCallback();

    /**
     * Used by guestBind when BIND_TYPE is nonzero.
     */
    private SingleBindCallback mBindCallback = new SingleBindCallback();

    /**
     * Lets linegame share and friend calls run only after credentials succeed. The uid and token
     * are passed, but the shown callers ignore them.
     */
    public interface UniThirdPartyCredentialsCallback {
        void callback(String uid, String token);
    }
}
