/*
 * Routes the game's calls to the channels and the channels' results back to the game. The nt
 * methods that delegate call the matching hook on this instance only, and hooks are empty or
 * return a default unless a channel overrides them. Among the nt methods, only ntInit,
 * ntExtendFunc and ntTrackCustomEvent also reach sub-channels. exit, the listener setters and the
 * handleOn lifecycle methods reach them too, through a snapshot list that subs() builds from both
 * maps. Channel code reports results through the protected callback methods, which forward to
 * whichever listener the setters stored. SdkMgr.init fills the maps, so setters and lifecycle
 * calls reach only the sub-channels registered by then.
 */
package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.ntunisdk.base.deeplink.DeepLinkParser;
import com.netease.ntunisdk.base.protocol.ProtocolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every channel. The main instance (SdkMgr.getInst()) takes the game's calls and hands the
 * listeners, extend functions, custom events and lifecycle on to the sub-channels in its maps.
 * Each instance keeps its own properties; a sub-channel reads the main instance's value for a key
 * it has not set.
 */
public abstract class SdkBase {
    private static final String TAG = "UniSDK Base";

    /**
     * The context given at construction; ntShowCompactView casts it to Activity, so it must be one
     * before that call.
     */
    protected Context myCtx;
    /**
     * Sub-channels keyed by their channel name. SdkMgr.init puts login channels in loginSdkInstMap
     * and the rest here, and subs() joins both.
     */
    protected Map<String, SdkBase> sdkInstMap = new HashMap<String, SdkBase>();
    protected Map<String, SdkBase> loginSdkInstMap = new HashMap<String, SdkBase>();

    /**
     * One map serves properties, user info and login state, so setUserInfo("UIN", v) and
     * setPropStr("UIN", v) write the same entry.
     */
    private final Map<String, String> props = new HashMap<String, String>();
    /**
     * Filled only by setJFSauth; a second put for the same key replaces the first value.
     */
    private final Map<String, String> jfSauth = new HashMap<String, String>();

    // Read at call time: the main channel swaps these two by reflection.
    protected OnOrderCheckListener orderListener;
    protected OnQuerySkuDetailsListener querySkuDetailsListener;
    /**
     * Each listener is stored by its setter. For those with a callback method below, it is read
     * when that callback runs, and a result that arrives while the field is null is dropped.
     */
    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnContinueListener continueListener;
    private OnExitListener exitListener;
    private OnWebViewListener webViewListener;
    private OnCodeScannerListener codeScannerListener;
    private OnShareListener shareListener;
    private QueryFriendListener queryFriendListener;
    private QueryRankListener queryRankListener;
    private OnPushListener pushListener;
    private OnVerifyListener verifyListener;
    private OnExtendFuncListener extendFuncListener;
    private OnProtocolFinishListener protocolFinishListener;
    private OnQRCodeListener qrCodeListener;
    /**
     * Null until the first ntShowCompactView creates it; from then on one manager is reused and is
     * told of configuration changes.
     */
    private ProtocolManager protocolManager;

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    /**
     * ntInit calls this on each sub-channel with a listener that only logs, then on this channel
     * with the game's listener.
     */
    public abstract void init(OnFinishInitListener listener);

    public abstract void login();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo order);

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void upLoadUserInfo();

    public abstract void openManager();

    public abstract String getChannel();

    public abstract String getSDKVersion();

    protected abstract String getUniSDKVersion();

    /**
     * Builds a new list on each call, regular sub-channels first and login channels after, so
     * loops run over a snapshot. Order within each map follows HashMap and is not fixed, and a
     * channel in both maps would appear twice.
     */
    private List<SdkBase> subs() {
        List<SdkBase> subs = new ArrayList<SdkBase>(sdkInstMap.values());
        subs.addAll(loginSdkInstMap.values());
        return subs;
    }

    // properties

    public String getPropStr(String key) {
        return getPropStr(key, "");
    }

    /**
     * Checks its own entry first, even if that value is empty; otherwise it takes the main
     * instance's value, or def. The main instance skips the fallback, so the lookup goes at most
     * one level deep. For example, a sub-channel without LANGUAGE_CODE returns the main's value
     * when the main has one, else def.
     */
    public String getPropStr(String key, String def) {
        if (props.containsKey(key)) {
            return props.get(key);
        }
        SdkBase main = SdkMgr.getInst();
        return main != null && main != this ? main.getPropStr(key, def) : def;
    }

    /**
     * Writes only this instance's map; a sub-channel's value shadows the main instance's for the
     * same key.
     */
    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    /**
     * The default goes in as its string form, so a missing key parses back to def. A value that is
     * not an integer, such as "" or "abc", also gives def.
     */
    public int getPropInt(String key, int def) {
        try {
            return Integer.parseInt(getPropStr(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    /**
     * Features are stored as 1 or 0. hasFeature is true only when the value, here or inherited
     * from the main instance, parses to exactly 1, so "2" or "true" gives false.
     */
    public void setFeature(String key, boolean on) {
        setPropInt(key, on ? 1 : 0);
    }

    public boolean hasFeature(String key) {
        return getPropInt(key, 0) == 1;
    }

    public void setUserInfo(String key, String value) {
        setPropStr(key, value);
    }

    public String getUserInfo(String key) {
        return getPropStr(key);
    }

    // login state, per instance

    public boolean hasLogin() {
        // Reads the map directly instead of through getPropStr, so a sub-channel never takes the
        // main instance's login state; only the string "1" counts as logged in.
        return "1".equals(props.get("LOGIN_STAT"));
    }

    /**
     * setPropInt stores 1 as "1", the exact value hasLogin tests for.
     */
    protected void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    /**
     * Writes empty strings instead of removing the keys, so getPropStr on this instance returns ""
     * for UIN and SESSION rather than the main instance's values.
     */
    protected void resetCommonProp() {
        setLoginStat(0);
        setPropStr("UIN", "");
        setPropStr("SESSION", "");
    }

    /** Keeps a value for the billing server's login check. */
    protected void setJFSauth(String key, String value, boolean encode) {
        jfSauth.put(key, value);
    }

    protected void saveClientLog(String type, String json) {
        // Only writes the type and JSON to the info log.
        UniSdkUtils.i(TAG, "client log " + type + ": " + json);
    }

    // callbacks to the game

    protected void loginDone(int code) {
        // Like the other result methods below, this forwards only when a listener is set. It calls
        // the listener directly on whichever thread the channel reports from.
        if (loginListener != null) loginListener.loginDone(code);
    }

    protected void logoutDone(int code) {
        if (logoutListener != null) logoutListener.logoutDone(code);
    }

    protected void checkOrderDone(OrderInfo order) {
        if (orderListener != null) orderListener.orderCheckDone(order);
    }

    public void shareFinished(boolean success) {
        if (shareListener != null) shareListener.onShareFinished(success);
    }

    protected void extendFuncCall(String data) {
        if (extendFuncListener != null) extendFuncListener.onExtendFuncCall(data);
    }

    protected void queryFriendListFinished(List<AccountInfo> friends) {
        if (queryFriendListener != null) queryFriendListener.onQueryFriendListFinished(friends);
    }

    protected void queryFriendListInGameFinished(List<AccountInfo> friends) {
        if (queryFriendListener != null) queryFriendListener.onQueryFriendListInGameFinished(friends);
    }

    protected void queryAvailablesInviteesFinished(List<AccountInfo> friends) {
        if (queryFriendListener != null) queryFriendListener.onQueryAvailablesInviteesFinished(friends);
    }

    protected void queryMyAccountFinished(AccountInfo me) {
        if (queryFriendListener != null) queryFriendListener.onQueryMyAccountFinished(me);
    }

    protected void queryRankFinished(List<AccountInfo> infos) {
        if (queryRankListener != null) queryRankListener.onQueryRankFinished(infos);
    }

    protected void updateRankFinished(boolean success) {
        if (queryRankListener != null) queryRankListener.onUpdateRankFinished(success);
    }

    protected void updateAchievementFinished(boolean success) {
        if (queryRankListener != null) queryRankListener.onUpdateAchievement(success);
    }

    public void protocolFinish(int code) {
        if (protocolFinishListener != null) protocolFinishListener.onProtocolFinish(code);
    }

    // listeners: kept here and handed on to the sub-channels

    public void setLoginListener(OnLoginDoneListener l, int thread) {
        // Stores the listener, then calls the same setter on every sub-channel, which does the
        // same for its own sub-channels. The thread value is only passed on here.
        loginListener = l;
        for (SdkBase s : subs()) s.setLoginListener(l, thread);
    }

    public void setLogoutListener(OnLogoutDoneListener l, int thread) {
        logoutListener = l;
        for (SdkBase s : subs()) s.setLogoutListener(l, thread);
    }

    public void setOrderListener(OnOrderCheckListener l, int thread) {
        orderListener = l;
        for (SdkBase s : subs()) s.setOrderListener(l, thread);
    }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener l, int thread) {
        querySkuDetailsListener = l;
        for (SdkBase s : subs()) s.setQuerySkuDetailsListener(l, thread);
    }

    public void setContinueListener(OnContinueListener l, int thread) {
        continueListener = l;
        for (SdkBase s : subs()) s.setContinueListener(l, thread);
    }

    public void setExitListener(OnExitListener l, int thread) {
        exitListener = l;
        for (SdkBase s : subs()) s.setExitListener(l, thread);
    }

    public void setWebViewListener(OnWebViewListener l, int thread) {
        webViewListener = l;
        for (SdkBase s : subs()) s.setWebViewListener(l, thread);
    }

    public void setCodeScannerListener(OnCodeScannerListener l, int thread) {
        codeScannerListener = l;
        for (SdkBase s : subs()) s.setCodeScannerListener(l, thread);
    }

    public void setShareListener(OnShareListener l, int thread) {
        shareListener = l;
        for (SdkBase s : subs()) s.setShareListener(l, thread);
    }

    public void setQueryFriendListener(QueryFriendListener l, int thread) {
        queryFriendListener = l;
        for (SdkBase s : subs()) s.setQueryFriendListener(l, thread);
    }

    public void setQueryRankListener(QueryRankListener l, int thread) {
        queryRankListener = l;
        for (SdkBase s : subs()) s.setQueryRankListener(l, thread);
    }

    public void setPushListener(OnPushListener l, int thread) {
        pushListener = l;
        for (SdkBase s : subs()) s.setPushListener(l, thread);
    }

    public void setVerifyListener(OnVerifyListener l, int thread) {
        verifyListener = l;
        for (SdkBase s : subs()) s.setVerifyListener(l, thread);
    }

    public void setExtendFuncListener(OnExtendFuncListener l, int thread) {
        extendFuncListener = l;
        for (SdkBase s : subs()) s.setExtendFuncListener(l, thread);
    }

    public void setOnProtocolFinishListener(OnProtocolFinishListener l, int thread) {
        protocolFinishListener = l;
        for (SdkBase s : subs()) s.setOnProtocolFinishListener(l, thread);
    }

    public void setQRCodeListener(OnQRCodeListener l, int thread) {
        qrCodeListener = l;
        for (SdkBase s : subs()) s.setQRCodeListener(l, thread);
    }

    // channel hooks, overridden where a channel has something to do

    public void switchAccount() {
    }

    public void setDebugMode(boolean debug) {
    }

    public String getDeviceId() {
        return "";
    }

    /**
     * Defaults to getChannel; getPayChannel does the same further down.
     */
    public String getAppChannel() {
        return getChannel();
    }

    public Map<String, String> getJfQueryOrderlMap(OrderInfo order) {
        return new HashMap<String, String>();
    }

    public void guestBind() {
    }

    public boolean isBinded(String authTypeName) {
        return false;
    }

    public int getAuthType() {
        return 0;
    }

    public String getAuthTypeName() {
        return "";
    }

    public void extendFunc(String json) {
    }

    protected void trackCustomEvent(String eventName, String json) {
    }

    public void share(ShareInfo shareInfo) {
    }

    public void updateRank(String leaderboardId, double score) {
    }

    public void queryRank(QueryRankInfo queryRank) {
    }

    public void displayLeaderboard(String leaderboardId) {
    }

    public void displayAchievement() {
    }

    public void updateAchievement(String achievementId, int step) {
    }

    public void updateEvent(String eventId, int increment) {
    }

    public void displayQuests(int[] questIds) {
    }

    public void queryFriendList() {
    }

    public void queryFriendListInGame() {
    }

    public void queryAvailablesInvitees() {
    }

    public void queryMyAccount() {
    }

    public boolean hasPlatform(String name) {
        return false;
    }

    public void querySkuDetails(String skuType, List<String> skuIds) {
    }

    public void setFloatBtnVisible(boolean visible) {
    }

    /**
     * Here exit only forwards to each sub-channel, whose own exit forwards further.
     */
    public void exit() {
        for (SdkBase s : subs()) s.exit();
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // lifecycle from the game, handed on to the sub-channels

    public void handleOnResume() {
        // This channel's hook runs before the sub-channels get the event. Each sub-channel's
        // handleOnResume repeats the pattern, so nested channels are reached parent first.
        sdkOnResume();
        for (SdkBase s : subs()) s.handleOnResume();
    }

    public void handleOnPause() {
        sdkOnPause();
        for (SdkBase s : subs()) s.handleOnPause();
    }

    public void handleOnStop() {
        sdkOnStop();
        for (SdkBase s : subs()) s.handleOnStop();
    }

    public void handleOnRestart() {
        sdkOnRestart();
        for (SdkBase s : subs()) s.handleOnRestart();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        sdkOnActivityResult(requestCode, resultCode, data);
        for (SdkBase s : subs()) s.handleOnActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back presses and window focus have no sdkOn hook here and only go to the sub-channels.
     */
    public void handleOnBackPressed() {
        for (SdkBase s : subs()) s.handleOnBackPressed();
    }

    public void handleOnWindowFocusChanged(boolean hasFocus) {
        for (SdkBase s : subs()) s.handleOnWindowFocusChanged(hasFocus);
    }

    public void handleOnConfigurationChanged(Configuration newConfig) {
        // protocolManager is told first; it stays null, and is skipped, until ntShowCompactView
        // has run.
        if (protocolManager != null) protocolManager.onConfigurationChanged();
        for (SdkBase s : subs()) s.handleOnConfigurationChanged(newConfig);
    }

    public void handleOnNewIntent(Intent intent) {
        // The main instance takes the link once; the sub-channels get the intent.
        if (this == SdkMgr.getInst()) DeepLinkParser.parse(intent);
        for (SdkBase s : subs()) s.handleOnNewIntent(intent);
    }

    /**
     * Only forwarded, as with back presses; the same Bundle goes to every sub-channel.
     */
    public void handleOnSaveInstanceState(Bundle outState) {
        for (SdkBase s : subs()) s.handleOnSaveInstanceState(outState);
    }

    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SdkBase s : subs()) s.handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // the game's API

    /** The sub-channels init first, so the game gets exactly one callback, from this channel. */
    public void ntInit(OnFinishInitListener listener) {
        // s is final so the anonymous listener can log which channel reported; sub-channel codes
        // are logged and never reach the game's listener.
        for (final SdkBase s : subs()) {
            s.init(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniSdkUtils.i(TAG, s.getChannel() + " init: " + code);
                }
            });
        }
        // The game's listener goes only to this channel's init, called after each sub-channel's
        // init has been started.
        init(listener);
    }

    public void ntLogin() {
        login();
    }

    public void ntLogout() {
        logout();
    }

    public void ntSwitchAccount() {
        switchAccount();
    }

    public void ntGuestBind() {
        guestBind();
    }

    public void ntOpenManager() {
        openManager();
    }

    public void ntUpLoadUserInfo() {
        upLoadUserInfo();
    }

    public void ntCheckOrder(OrderInfo order) {
        checkOrder(order);
    }

    public void ntQuerySkuDetails(String skuType, List<String> skuIds) {
        querySkuDetails(skuType, skuIds);
    }

    public void ntShare(ShareInfo shareInfo) {
        share(shareInfo);
    }

    /**
     * Sends the call to each sub-channel's extendFunc, not ntExtendFunc, so it goes only one level
     * down; ntTrackCustomEvent does the same.
     */
    public void ntExtendFunc(String json) {
        extendFunc(json);
        for (SdkBase s : subs()) s.extendFunc(json);
    }

    public void ntTrackCustomEvent(String eventName, String json) {
        trackCustomEvent(eventName, json);
        for (SdkBase s : subs()) s.trackCustomEvent(eventName, json);
    }

    public boolean ntHasPlatform(String name) {
        return hasPlatform(name);
    }

    public void ntSetFloatBtnVisible(boolean visible) {
        setFloatBtnVisible(visible);
    }

    public void ntOpenExitView() {
        // With no exit view in this base class, this reports failure to the exit listener at once,
        // if one is set.
        if (exitListener != null) exitListener.onOpenExitViewFailed();
    }

    public void ntQueryRank(QueryRankInfo rankInfo) {
        queryRank(rankInfo);
    }

    public void ntUpdateRank(String leaderboardId, double score) {
        updateRank(leaderboardId, score);
    }

    public void ntDisplayLeaderboard(String leaderboardId) {
        displayLeaderboard(leaderboardId);
    }

    public void ntDisplayAchievement() {
        displayAchievement();
    }

    public void ntUpdateAchievement(String achievementId, int step) {
        updateAchievement(achievementId, step);
    }

    public void ntUpdateEvent(String eventId, int increment) {
        updateEvent(eventId, increment);
    }

    public void ntDisplayQuests(int[] questIds) {
        displayQuests(questIds);
    }

    public void ntQueryFriendList() {
        queryFriendList();
    }

    public void ntQueryFriendListInGame() {
        queryFriendListInGame();
    }

    public void ntQueryAvailablesInvitees() {
        queryAvailablesInvitees();
    }

    public void ntQueryMyAccount() {
        queryMyAccount();
    }

    public String getPlatform() {
        return "ad";
    }

    /**
     * Returns getDeviceId, which is empty unless a channel overrides it.
     */
    public String getUdid() {
        return getDeviceId();
    }

    public String getPayChannel() {
        return getChannel();
    }

    /**
     * Gives the same pay channel whatever the pid, unless overridden.
     */
    public String getPayChannelByPid(String pid) {
        return getPayChannel();
    }

    /** The version of the channel named by key. */
    public String getSDKVersion(String key) {
        // key must not be null. This channel is checked first, then each direct sub-channel once,
        // with no deeper search; with no match the result is "".
        if (key.equals(getChannel())) {
            return getSDKVersion();
        }
        for (SdkBase s : subs()) {
            if (key.equals(s.getChannel())) {
                return s.getSDKVersion();
            }
        }
        return "";
    }

    public List<OrderInfo> ntGetCheckedOrders() {
        // A new empty list on each call.
        return new ArrayList<OrderInfo>();
    }

    public void ntShowCompactView(boolean force) {
        // Created on first use from myCtx, which must be an Activity or the cast fails.
        if (protocolManager == null) protocolManager = new ProtocolManager((Activity) myCtx);
        // Passes the login uid only while this instance is logged in, else "".
        protocolManager.showProtocol(hasLogin() ? getLoginUid() : "", force);
    }

    // services this channel layer does not have

    public void ntAntiAddiction(String type) {
    }

    public void ntDoSdkRealNameRegister() {
    }

    public void ntVerifyMobile(int type) {
    }

    public void ntGameLoginSuccess() {
    }

    public void ntConsume(OrderInfo order) {
    }

    public void ntVerifyOrder() {
    }

    public void ntPrePay() {
    }

    public void ntRemoveCheckedOrders(String channelOrderId) {
    }

    public String getChannelByImsi() {
        return "";
    }

    public String getChannelByImsiEx() {
        return "";
    }

    public String getCCTypeByImsi() {
        return "";
    }

    public void ntOpenNearby() {
    }

    public void ntOpenPauseView() {
    }

    public void ntMoreGame() {
    }

    public void ntShowWeb(String url) {
    }

    public void ntOpenWebView(String url) {
    }

    public void ntShowBoard(String boardId, String cpServer, String logicServer) {
    }

    public void ntCloseFlash() {
    }

    public void ntOpenEchoes() {
    }

    public void ntGetNotice(boolean isLogin) {
    }

    public void ntGetAnnouncementInfo() {
    }

    public void ntShowConversation() {
    }

    public void ntShowFAQs() {
    }

    public void ntSetUserIdentifier(String userId) {
    }

    public void ntSetZone(String zone) {
    }

    public void ntApplyFriend(String friendId) {
    }

    public void ntInviteFriendList(String friendIds, String ticket) {
    }

    public void ntQueryInviterList() {
    }

    public void ntDeleteInviters(List<String> inviterIds) {
    }

    public void ntIsDarenUpdated() {
    }

    public void ntShowDaren() {
    }

    public void ntShowRewardView(List<String> rewardIds) {
    }

    public void ntSendPushNotification(String msg, List<String> userIds) {
    }

    public void ntSendLocalNotification(String msg) {
    }

    public void ntCancelLocalNotification(int id) {
    }

    public void ntGetUsePushNotification() {
    }

    public void ntSetUsePushNotification(boolean open) {
    }

    public void ntCCStartService() {
    }

    public void ntCCStopService() {
    }

    /**
     * The CC and channel-connection queries report 0, false or "" until a channel overrides them.
     */
    public int getCCPerformance() {
        return 0;
    }

    public int getCCWindowState() {
        return 0;
    }

    public boolean isCCRecording() {
        return false;
    }

    public boolean isCCRecordMic() {
        return false;
    }

    public void ntConnectToChannel() {
    }

    public void ntDisConnectFromChannel() {
    }

    public boolean ntHasChannelConnected() {
        return false;
    }

    public String ntGetChannelID() {
        return "";
    }

    public void ntSelectChannelOption(int method) {
    }

    public void ntPresentQRCodeScanner(String msg, int ticket) {
    }

    public void ntCreateQRCode(String text, int width, int height, String path) {
    }

    /**
     * The two ntCreateQRCode overloads do not call each other, so a channel overriding one leaves
     * the other empty.
     */
    public void ntCreateQRCode(String text, int width, int height, String path, String bmpPath) {
    }

    public void ntScannerQRCode(String ticket) {
    }

    public void ntCollectEvent(String param) {
    }

    /**
     * Returns 0 for any expression.
     */
    public int DRPF(String expression) {
        return 0;
    }

    public void ntvGenericFunctionCall(String funcName) {
    }

    public void ntFlushCustomEvents() {
    }

    public void ntUpdateApi(String name, String value) {
    }

    public void ntSendProfile(String eventLabel, boolean once) {
    }

    /**
     * Both callbacks drop param here.
     */
    public void ntCallbackSuccess(String param) {
    }

    public void ntCallbackFail(String param) {
    }
}
