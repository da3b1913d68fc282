/*
 * Connects an Android activity and a native game engine to an SDK manager singleton reached
 * through SdkMgr.getInst(). Calls run three ways: activity lifecycle hooks go to SdkMgr, public
 * methods called from the engine go to SdkMgr or OrderInfo, and SDK listener callbacks go to
 * static native methods. Initialisation is asynchronous: onCreate starts it, and finishInit
 * records the result, registering this object for the remaining listeners only on success; the
 * flags m_is_init and m_is_initing stop a second init while one is pending or done. The download
 * helper is bound on the UI thread, and its latest progress JSON is cached so the engine can poll
 * it. The remaining helpers turn maps into parallel key and value arrays and build info objects
 * from JSON, so the native side deals only in strings, arrays and these objects.
 */
package com.netease.neox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.advertSdk.base.AdvertMgr;
import com.netease.download.listener.DownloadListener;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnCodeScannerListener;
import com.netease.ntunisdk.base.OnContinueListener;
import com.netease.ntunisdk.base.OnExitListener;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnOrderCheckListener;
import com.netease.ntunisdk.base.OnProtocolFinishListener;
import com.netease.ntunisdk.base.OnPushListener;
import com.netease.ntunisdk.base.OnQRCodeListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.OnVerifyListener;
import com.netease.ntunisdk.base.OnWebViewListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryFriendListener;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.QueryRankListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.SkuDetailsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance implements every listener interface, so the SDK reports all results to the same
 * object. onCreate must run before the methods that use m_context: exitApp, onOpenExitViewFailed,
 * ntDLExtendFunc, ntInitDownloader and ntTrackEvent. Until then m_context is null, so the
 * runnable-posting methods do nothing and exitApp skips finish().
 */
public class PluginNeoXUniSDK implements IPlugin, OnFinishInitListener, 
										OnLoginDoneListener, OnOrderCheckListener, 
										OnLogoutDoneListener, OnContinueListener, 
									    OnWebViewListener, OnCodeScannerListener, 
										OnExitListener, QueryFriendListener, 
										OnShareListener, OnQuerySkuDetailsListener, 
										QueryRankListener,OnPushListener,
										OnVerifyListener, OnExtendFuncListener,
										OnProtocolFinishListener, OnQRCodeListener,
										DownloadListener {
	
	// 插件名
	@Override
	public String  getName() {return "unisdk";}
	
	/**
	 * Order matters here. SdkMgr.init(act) comes first because every later line goes through
	 * SdkMgr.getInst(). The properties are set before ntInit so they are already in place when
	 * initialisation starts.
	 */
	@Override
	public void onCreate(Activity act, Bundle savedInstanceState) {
		SdkMgr.init(act);
		SdkMgr.getInst().setPropInt("GAME_ENGINE", 2);
		SdkMgr.getInst().setPropInt("UNISDK_JF_GAS3", 1);
		//微博sso密钥
		SdkMgr.getInst().setPropStr("WEIBO_SSO_APP_KEY","");
		// Stored before AdvertMgr is initialised because it is passed there. It is also the
		// activity that exitApp finishes and that the dialog and UI-thread posts use.
		m_context = act;
		AdvertMgr.getInst().init(m_context);
		// Listeners other than the init one are attached only in finishInit, after a successful
		// init.
		// Set before ntInit, which may answer at once; ntInit() checks this flag to avoid a second
		// init while the first is pending.
		m_is_initing = true;
		SdkMgr.getInst().ntInit(this);
	}

	// 生命周期
	@Override
	public void onPause(Activity act) {
		SdkMgr.getInst().handleOnPause();
		// Every pause of the activity, not just an explicit request from the game, asks the SDK to
		// show its pause view after forwarding the pause itself.
		ntOpenPauseView();
	}

	/**
	 * This and the other lifecycle hooks below ignore their act argument; SdkMgr was given its
	 * activity once in onCreate.
	 */
	@Override
	public void onStop(Activity act) {
		SdkMgr.getInst().handleOnStop();
	}

	@Override
	public void onResume(Activity act) {
		SdkMgr.getInst().handleOnResume();
	}

	@Override
	public void onRestart(Activity act){
		SdkMgr.getInst().handleOnRestart();
	}
	
	@Override
	public void onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onWindowFocusChanged(Activity act, boolean hasFocus) {
		SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onConfigurationChanged(Activity act, Configuration newConfig) {
		SdkMgr.getInst().handleOnConfigurationChanged(newConfig);
	}
	
	@Override
	public void onNewIntent(Activity act, Intent data) {
		SdkMgr.getInst().handleOnNewIntent(data);
	}

	@Override
	public void onSaveInstanceState(Activity act,Bundle outInstanceState) {
		SdkMgr.getInst().handleOnSaveInstanceState(outInstanceState);
	}
	
	@Override
	public void onBackPressed(Activity act){
		SdkMgr.getInst().handleOnBackPressed();
	}
	
	/**
	 * This hook has no Activity parameter, unlike the others, and forwards the three arrays to the
	 * SDK unchanged.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Called by the SDK with the result of ntInit. The native side hears the result before any
	 * listener is registered.
	 */
	@Override 
	public void finishInit(int ret) {
		//初始化结果回调
		NativeOnFinishInit(ret);
		// Only 0 counts as success. For example, ret 0 sets m_is_init and registers all sixteen
		// listeners below, while ret -1 leaves m_is_init false and registers none.
		m_is_init = (ret == 0) ? true : false;
		if (m_is_init) {
			SdkMgr.getInst().setLoginListener(this, 1);
			SdkMgr.getInst().setLogoutListener(this, 1);
			SdkMgr.getInst().setOrderListener(this, 1);
			SdkMgr.getInst().setContinueListener(this, 1);
			SdkMgr.getInst().setExitListener(this, 1);
			SdkMgr.getInst().setWebViewListener(this, 1);
			SdkMgr.getInst().setCodeScannerListener(this, 1);
			SdkMgr.getInst().setShareListener(this, 1);
			SdkMgr.getInst().setQueryFriendListener(this, 1);
			SdkMgr.getInst().setQuerySkuDetailsListener(this, 1);
			SdkMgr.getInst().setQueryRankListener(this, 1);
			SdkMgr.getInst().setPushListener(this, 1);
			SdkMgr.getInst().setVerifyListener(this, 1);
			SdkMgr.getInst().setExtendFuncListener(this, 1);
			SdkMgr.getInst().setOnProtocolFinishListener(this, 1);
			SdkMgr.getInst().setQRCodeListener(this, 1);
		}
		// This runs on success and on failure alike, so after a failed init a later ntInit() call
		// passes its guard and retries.
		m_is_initing = false;
	}
	
	@Override 
	public void loginDone(int ret) {
		//登陆结果回调
		NativeOnLoginDone(ret);
	}
	
	@Override 
	public void logoutDone(int ret) {
		//登出结果回调
		NativeOnLogoutDone(ret);
	}
	
	
	@Override
	public void orderCheckDone(OrderInfo order) {
		//支付结果回调
		NativeOnOrderCheckDone(order);
	}
	
	@Override
	public void orderConsumeDone(OrderInfo order) {
		//消耗结果回调
		NativeOnOrderConsumeDone(order);
	}
	
	@Override
	public void continueGame() {
		//继续游戏回调
		NativeOnContinueGame();
	}
	
	@Override
	public void exitApp() {
		//退出游戏回调
		NativeOnExitApp();
		// The SDK's exit() is also called for the channel named here. For every channel the
		// activity is then finished, provided onCreate has stored it.
		if (getChannel().equals("quicksdk"))
			SdkMgr.getInst().exit();
		if (m_context != null) {
			m_context.finish();
		}
	}
	
	@Override
	public void onOpenExitViewFailed() {
		//拉取退出界面失败
		NativeOnOpenExitViewFailed();
		// Fallback confirmation when the SDK cannot show its own exit view. The title, message,
		// icon and button texts are looked up by resource name in the app's package at runtime.
		// Because the dialog is not cancelable, only the two buttons close it.
		new AlertDialog.Builder(m_context)
				.setTitle(m_context.getResources().getIdentifier("neox_title_exit_game", "string", m_context.getPackageName()))
				.setMessage(m_context.getResources().getIdentifier("neox_message_exit_game", "string", m_context.getPackageName()))
				.setIcon(m_context.getResources().getIdentifier("ic_launcher", "drawable", m_context.getPackageName()))
				.setCancelable(false)
				.setPositiveButton(m_context.getResources().getIdentifier("neox_confirm", "string", m_context.getPackageName()), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming goes through the same path as the SDK's exit callback, so the
						// native side is told NativeOnExitApp before the activity finishes.
						exitApp();
					}
				})
				.setNegativeButton(m_context.getResources().getIdentifier("neox_cancel", "string", m_context.getPackageName()), null)
				.create().show();
	}
	
	@Override
	public void OnWebViewNativeCall(String jsonObjectParam, String returnMethod) {
		//webviewh5回调
		NativeOnWebViewNativeCall(jsonObjectParam, returnMethod);
	}
	
	@Override
	public void codeScannerFinish(int retcode, String code_info) {
		//扫码完成回调
		NativeOnCodeScannerFinish(retcode, code_info);
	}
	
	@Override
	public void createQRCodeDone(String path) {
		//生成二维码结果回调
		NativeOnCodeCreateDone(path);
	}
	
	@Override
	public void onApplyFriendFinished(boolean success) {
		//申请好友回调
		NativeOnApplyFriendFinished(success);
	}

	@Override
	public void onInviteFriendListFinished(List<String> successUsers) {
		//邀请好友列表回调
		NativeOnInviteFriendListFinished(successUsers.toArray(new String[successUsers.size()]));
	}

	@Override
	public void onInviterListFinished(List<AccountInfo> inviters) {
		//邀请列表回调
		NativeOnInviterListFinished(inviters.toArray(new AccountInfo[inviters.size()]));
	}

	@Override
	public void onIsDarenUpdated(boolean success) {
		//达人状态更新回调
		NativeOnIsDarenUpdated(success);
	}

	@Override
	public void onQueryAvailablesInviteesFinished(List<AccountInfo> friends) {
		//查询可邀请好友回调
		NativeOnQueryAvailablesInviteesFinished(friends.toArray(new AccountInfo[friends.size()]));
	}

	@Override
	public void onQueryFriendListFinished(List<AccountInfo> friends) {
		//查询好友列表回调
		NativeOnQueryFriendListFinished(friends.toArray(new AccountInfo[friends.size()]));
	}

	@Override
	public void onQueryFriendListInGameFinished(List<AccountInfo> friends) {
		//查询游戏内好友列表回调
		NativeOnQueryFriendListInGameFinished(friends.toArray(new AccountInfo[friends.size()]));
	}

	@Override
	public void onQueryMyAccountFinished(AccountInfo me) {
		//查询我的玩家信息回调
		NativeOnQueryMyAccountFinished(me);
	}
	
	@Override
	public void onShareFinished(boolean success) {
		//分享完成回调
		NativeOnShareFinished(SdkMgr.getInst().getPropStr("CHANNEL_ID"), 
				success, success ? null : SdkMgr.getInst().getPropStr("NT_CALLBACK_MESSAGE"));
	}
	
	@Override
	public void querySkuDetailsFinished(List<SkuDetailsInfo> details) {
		//查询商品列表回调
		JSONArray results = new JSONArray();
        for (int i = 0; i < details.size(); i++)
        	results.put(SkuDetailsInfo.obj2Json(details.get(i)));
		NativeOnQuerySkuDetailsFinished2(results.toString());
	}
	
	@Override
	public void onQueryRankFinished(List<AccountInfo> infos) {
		//查询排行榜回调
		NativeOnQueryRankFinished(infos.toArray(new AccountInfo[infos.size()]));
	}
	
	@Override
	public void onUpdateAchievement(boolean success) {
		//更新成就回调
		NativeOnUpdateAchievement(success);
	}
	
	@Override
	public void onUpdateRankFinished(boolean success) {
		//更新排行榜回调
		NativeOnUpdateRankFinished(success);
	}
	
	@Override
	public void onFailure(int functionID, String result) {
		//通用通知传递函数回调 功能失败
		NativeOnFailure(functionID, result);
	}

	@Override
	public void onSuccess(int functionID, String result) {
		//通用通知传递函数回调 功能成功
		NativeOnSuccess(functionID, result);
	}
	
	@Override
	public void onCancelLocalPushFinished(boolean success) {
		//取消本地化推送状态回调
		NativeOnCancelLocalPushFinished(success);
	}

	@Override
	public void onGetUserPushFinished(boolean status) {
		//获取推送状态回调
		NativeOnGetUserPushFinished(status);
	}

	@Override
	public void onSendLocalNotificationFinished(int id) {
		//发送本地推送状态回调
		NativeOnSendLocalNotificationFinished(id);
	}

	@Override
	public void onSendPushNotificationFinished(boolean success) {
		//发送推送状态回调
		NativeOnSendPushNotificationFinished(success);
	}

	@Override
	public void onSetUserPushFinished(boolean status) {
		//设置推送状态回调
		NativeOnSetUserPushFinished(status);
	}
	
	@Override
	public void onExtendFuncCall(String data) {
		NativeOnExtendFuncCall(data);
	}
	
	@Override
	public void onProtocolFinish(int retcode){
		NativeOnProtocolFinish(retcode);
	}
	
	@Override
	public void onProgress(JSONObject jsonObject){
		// Progress is only cached and native code is not called. The engine reads the latest value
		// by polling ntQueryDownloadInfo, and each update replaces the previous one.
		m_dl_progress_info = jsonObject.toString();
	}

	@Override
	public void onFinish(JSONObject jsonObject){
		// Completion is both cached, so later polls see the final state, and pushed to native code
		// at once.
		m_dl_progress_info = jsonObject.toString();
		NativeOnDLExtendFuncCall(m_dl_progress_info);
	}
	
	/**
	 * These static native methods have no Java body, and the callbacks above forward to them. Each
	 * must be bound in native code before the SDK fires the callback, otherwise the call throws
	 * UnsatisfiedLinkError.
	 */
	static public native void NativeOnFinishInit(int ret);
	static public native void NativeOnProtocolFinish(int retcode);
	static public native void NativeOnLoginDone(int ret);
	static public native void NativeOnLogoutDone(int ret);
	static public native void NativeOnOrderCheckDone(OrderInfo order);
	static public native void NativeOnOrderConsumeDone(OrderInfo order);
	static public native void NativeOnOpenExitViewFailed();
	static public native void NativeOnContinueGame();
	static public native void NativeOnExitApp();
	static public native void NativeOnWebViewNativeCall(String jsonObjectParam, String returnMethod);
	static public native void NativeOnCodeScannerFinish(int retcode, String code_info);
	static public native void NativeOnShareFinished(String channelId, boolean success, String msg);
	static public native void NativeOnApplyFriendFinished(boolean success);
	static public native void NativeOnQueryFriendListFinished(AccountInfo[] friends);
	static public native void NativeOnQueryFriendListInGameFinished(AccountInfo[] friends);
	static public native void NativeOnQueryAvailablesInviteesFinished(AccountInfo[] friends);
	static public native void NativeOnInviteFriendListFinished(String[] successUsers);
	static public native void NativeOnInviterListFinished(AccountInfo[] inviters); 
	static public native void NativeOnQueryMyAccountFinished(AccountInfo me);
	static public native void NativeOnIsDarenUpdated(boolean success);
	static public native void NativeOnQuerySkuDetailsFinished(SkuDetailsInfo[] details);
	static public native void NativeOnQuerySkuDetailsFinished2(String results);
	static public native void NativeOnQueryRankFinished(AccountInfo[] infos);
	static public native void NativeOnUpdateRankFinished(boolean success);
	static public native void NativeOnUpdateAchievement(boolean success);
	static public native void NativeOnFailure(int functionID, String result);
	static public native void NativeOnSuccess(int functionID, String result);
	static public native void NativeOnSendPushNotificationFinished(boolean success);
	static public native void NativeOnSendLocalNotificationFinished(int id);
	static public native void NativeOnGetUserPushFinished(boolean status);
	static public native void NativeOnCancelLocalPushFinished(boolean success);
	static public native void NativeOnCodeCreateDone(String path);
	static public native void NativeOnSetUserPushFinished(boolean status);
	static public native void NativeOnExtendFuncCall(String data);
	static public native void NativeOnDLExtendFuncCall(String data);
	
	// Interfaces
	public boolean isInit()
	{
		// True only after finishInit received 0. It stays false while an init is pending or after
		// a failed one.
		return m_is_init;
	}
	
	public void ntInit()
	{
		// This skips the call when an init has succeeded or is still pending. For example, after a
		// failed finishInit both flags are false, so this sets m_is_initing and asks the SDK
		// again.
		if (m_is_init || m_is_initing)
			return;
		
		m_is_initing = true;
		SdkMgr.getInst().ntInit(this);
	}
	
	public void ntLogin()
	{
		SdkMgr.getInst().ntLogin();
	}
	
	public void ntQuerySkuDetails(String skuType, String[] skuIds)
	{
		// Arrays.asList wraps the array without copying it, so skuIds must not be null. The same
		// holds for the other String[] parameters passed through Arrays.asList below.
		SdkMgr.getInst().ntQuerySkuDetails(skuType, Arrays.asList(skuIds));
	}
	
	public void ntCheckOrder(OrderInfo order)
	{
		SdkMgr.getInst().ntCheckOrder(order);
	}
	
	public void ntVerifyOrder()
	{
		SdkMgr.getInst().ntVerifyOrder();
	}
	
	public void ntLogout()
	{
		SdkMgr.getInst().ntLogout();
	}
	
	public void ntOpenManager()
	{
		SdkMgr.getInst().ntOpenManager();
	}
	
	public void ntSwitchAccount()
	{
		SdkMgr.getInst().ntSwitchAccount();
	}
	
	public void ntOpenNearby()
	{
		SdkMgr.getInst().ntOpenNearby();
	}
	
	public void ntSetFloatBtnVisible(boolean is_show)
	{
		SdkMgr.getInst().ntSetFloatBtnVisible(is_show);
	}
	
	public void ntOpenPauseView()
	{
		SdkMgr.getInst().ntOpenPauseView();
	}
	
	public void ntOpenExitView()
	{
		SdkMgr.getInst().ntOpenExitView();
	}
	
	public String getPropStr(String key) 
	{
		return SdkMgr.getInst().getPropStr(key);
	}

	public void setPropStr(String key, String val) 
	{
		SdkMgr.getInst().setPropStr(key, val);
	}

	public  int getPropInt(String key, int val) 
	{
		return SdkMgr.getInst().getPropInt(key, val);
	}

	public void setPropInt(String key, int val) 
	{
		SdkMgr.getInst().setPropInt(key, val);
	}

	public boolean hasFeature(String feature) 
	{
		return SdkMgr.getInst().hasFeature(feature);
	}

	public boolean hasLogin() 
	{
		return SdkMgr.getInst().hasLogin();
	}

	public String getChannel() 
	{
		return SdkMgr.getInst().getChannel();
	}

	public String getAppChannel() 
	{
		return SdkMgr.getInst().getAppChannel();
	}

	public String getPlatform() 
	{
		return SdkMgr.getInst().getPlatform();
	}
	
	public void exit()
	{
		SdkMgr.getInst().exit();
	}
	
	public void setUserInfo(String key, String info)
	{
		SdkMgr.getInst().setUserInfo(key, info);
	}
	
	public String getUserInfo(String key)
	{
		return SdkMgr.getInst().getUserInfo(key);
	}
	
	public void ntUpLoadUserInfo()
	{
		SdkMgr.getInst().ntUpLoadUserInfo();
	}
	
	public void ntAntiAddiction(String type)
	{
		SdkMgr.getInst().ntAntiAddiction(type);
	}
	
	public void ntDoSdkRealNameRegister()
	{
		SdkMgr.getInst().ntDoSdkRealNameRegister();
	}
	
	public void ntGuestBind()
	{
		SdkMgr.getInst().ntGuestBind();
	}
	
	public boolean isBinded(String channel)
	{
		return SdkMgr.getInst().isBinded(channel);
	}
	
	public void ntApplyFriend(String friendId) 
	{
		SdkMgr.getInst().ntApplyFriend(friendId);
	}

	public void ntQueryFriendList() 
	{
		SdkMgr.getInst().ntQueryFriendList();
	}

	public void ntQueryAvailablesInvitees() 
	{
		SdkMgr.getInst().ntQueryAvailablesInvitees();
	}

	public void ntQueryMyAccount() 
	{
		SdkMgr.getInst().ntQueryMyAccount();
	}

	public void ntQueryRank(QueryRankInfo rankInfo) 
	{
		SdkMgr.getInst().ntQueryRank(rankInfo);
	}

	public void ntUpdateRank(String rank, double score) 
	{
		SdkMgr.getInst().ntUpdateRank(rank, score);
	}

	public void ntShare(ShareInfo shareInfo) 
	{
		// With the compatibility feature on, the share goes to the SDK's generic extend function
		// as JSON tagged with methodId "ntShare" instead of through ntShare. Any exception while
		// building or sending that JSON is printed, and in that case nothing is sent.
		if (SdkMgr.getInst().hasFeature("USE_SHARE_COMPAT")) {
			// 兼容模式：通过扩展接口分享
			JSONObject share_obj;
			try {
				share_obj = ShareInfo.obj2Json(shareInfo);
				share_obj.putOpt("methodId", "ntShare");
				SdkMgr.getInst().ntExtendFunc(share_obj.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			SdkMgr.getInst().ntShare(shareInfo);
		}
	}

	public void ntGameLoginSuccess() 
	{
		SdkMgr.getInst().ntGameLoginSuccess();
	}

	public void ntConsume(OrderInfo order)
	{
		SdkMgr.getInst().ntConsume(order);
	}
	
	public String getPayChannelByPid(String pid)
	{
		return SdkMgr.getInst().getPayChannelByPid(pid);
	}
	
	public void ntIsDarenUpdated()
	{
		SdkMgr.getInst().ntIsDarenUpdated();
	}
	
	public String getAuthTypeName()
	{
		return SdkMgr.getInst().getAuthTypeName();
	}
	
	public String getChannelByImsi()
	{
		return SdkMgr.getInst().getChannelByImsi();
	}
	
	public String getChannelByImsiEx()
	{
		return SdkMgr.getInst().getChannelByImsiEx();
	}
	
	public String getCCTypeByImsi()
	{
		return SdkMgr.getInst().getCCTypeByImsi();
	}
	
	public void ntMoreGame()
	{
		SdkMgr.getInst().ntMoreGame();
	}
	
	public void ntQueryFriendListInGame()
	{
		SdkMgr.getInst().ntQueryFriendListInGame();
	}
	
	public String getSDKVersion(String key)
	{
		return SdkMgr.getInst().getSDKVersion(key);
	}
	
	public void ntPrePay()
	{
		SdkMgr.getInst().ntPrePay();
	}
	
	public String getUdid()
	{
		return SdkMgr.getInst().getUdid();
	}
	
	public void ntCCStartService()
	{
		SdkMgr.getInst().ntCCStartService();
	}
	
	public void ntCCStopService()
	{
		SdkMgr.getInst().ntCCStopService();
	}
	
	public int getCCPerformance()
	{
		return SdkMgr.getInst().getCCPerformance();
	}
	
	public int getCCWindowState()
	{
		return SdkMgr.getInst().getCCWindowState();
	}
	
	public void ntShowWeb(String url)
	{
		SdkMgr.getInst().ntShowWeb(url);
	}
	
	public void ntCollectEvent(String param)
	{
		SdkMgr.getInst().ntCollectEvent(param);
	}
	
	public void ntShowBoard(String boardId, String cpServer, String logicServer)
	{
		SdkMgr.getInst().ntShowBoard(boardId, cpServer, logicServer);
	}
	
	public int DRPF(String expression)
	{
		return SdkMgr.getInst().DRPF(expression);
	}
	
	public void ntShowRewardView(String[] rewardIds) 
	{
		SdkMgr.getInst().ntShowRewardView(Arrays.asList(rewardIds));
	}
	
	public void ntInviteFriendList(String friendIds, String ticket)
	{
		SdkMgr.getInst().ntInviteFriendList(friendIds, ticket);
	}
	
	public void ntQueryInviterList() 
	{
		SdkMgr.getInst().ntQueryInviterList();
	}
	
	public void ntDeleteInviters(String[] inviterIds)
	{
		SdkMgr.getInst().ntDeleteInviters(Arrays.asList(inviterIds));
	}
	
	public void ntSendPushNotification(String msg, String[] userIds)
	{
		SdkMgr.getInst().ntSendPushNotification(msg, Arrays.asList(userIds));
	}
	
	public void ntSendLocalNotification(String msg)
	{
		SdkMgr.getInst().ntSendLocalNotification(msg);
	}

	public void ntCancelLocalNotification(int id)
	{
		SdkMgr.getInst().ntCancelLocalNotification(id);
	}
	
	public void ntGetUsePushNotification()
	{
		SdkMgr.getInst().ntGetUsePushNotification();
	}

	public void ntSetUsePushNotification(boolean open)
	{
		SdkMgr.getInst().ntSetUsePushNotification(open);
	}
	
	public void ntConnectToChannel()
	{
		SdkMgr.getInst().ntConnectToChannel();
	}

	public void ntDisConnectFromChannel()
	{
		SdkMgr.getInst().ntDisConnectFromChannel();
	}

	public boolean ntHasChannelConnected()
	{
		return SdkMgr.getInst().ntHasChannelConnected();
	}

	public String ntGetChannelID()
	{
		return SdkMgr.getInst().ntGetChannelID();
	}

	public void ntSelectChannelOption(int method)
	{
		SdkMgr.getInst().ntSelectChannelOption(method);
	}

	public void ntSetZone(String zone) 
	{
		SdkMgr.getInst().ntSetZone(zone);
	}
	
	public void ntShowConversation() 
	{
		SdkMgr.getInst().ntShowConversation();
	}
	
	public void ntShowFAQs() 
	{
		SdkMgr.getInst().ntShowFAQs();
	}
	
	public void ntSetUserIdentifier(String userId)
	{
		SdkMgr.getInst().ntSetUserIdentifier(userId);
	}

	public void ntDisplayLeaderboard(String leaderboardId)
	{
		SdkMgr.getInst().ntDisplayLeaderboard(leaderboardId);
	}

	public void ntDisplayAchievement()
	{
		SdkMgr.getInst().ntDisplayAchievement();
	}

	public void ntUpdateAchievement(String achievementId, int step)
	{
		SdkMgr.getInst().ntUpdateAchievement(achievementId, step);
	}

	public void ntUpdateEvent(String eventId, int increment) 
	{
		SdkMgr.getInst().ntUpdateEvent(eventId, increment);
	}

	public void ntDisplayQuests(int[] questIds) 
	{
		SdkMgr.getInst().ntDisplayQuests(questIds);
	}
	
	public void ntvGenericFunctionCall(String funcname) 
	{
		SdkMgr.getInst().ntvGenericFunctionCall(funcname);
	}
	
	public void ntPresentQRCodeScanner(String msg, int ticket)
	{
		SdkMgr.getInst().ntPresentQRCodeScanner(msg, ticket);
	}
	
	public boolean isCCRecording()
	{
		return SdkMgr.getInst().isCCRecording();
	}
	
	public boolean isCCRecordMic()
	{
		return SdkMgr.getInst().isCCRecordMic();
	}
	
	// 获取登入公告接口
	public void ntGetNotice(boolean is_login)
	{
		SdkMgr.getInst().ntGetNotice(is_login);
	}

	public void ntTrackCustomEvent(String eventLabel, String eventMap){
		SdkMgr.getInst().ntTrackCustomEvent(eventLabel, eventMap);
	}

	public void ntFlushCustomEvents(){
		SdkMgr.getInst().ntFlushCustomEvents();
	}
	
    /**
     * This and the methods down to ntCloseFlash pass their arguments straight to SdkMgr; they add
     * no checks and do not touch this class's state.
     */
    public void ntUpdateApi(String name, String value) {
        SdkMgr.getInst().ntUpdateApi(name, value);
    }
    
    public void ntSendProfile(String event_label, boolean once) {
        SdkMgr.getInst().ntSendProfile(event_label, once);
    }

	public void ntGetAnnouncementInfo()
	{
		SdkMgr.getInst().ntGetAnnouncementInfo();
	}

    public boolean ntHasPlatform(String pkg_name)
    {
        return SdkMgr.getInst().ntHasPlatform(pkg_name);
    }
    
    public void ntCallbackSuccess(String paramString) 
    {
        SdkMgr.getInst().ntCallbackSuccess(paramString);
    }

    public void ntCallbackFail(String paramString) 
    {
        SdkMgr.getInst().ntCallbackFail(paramString);
    }

	public void ntShowCompactView(boolean force) 
	{
		SdkMgr.getInst().ntShowCompactView(force);
	}
	
	public void ntOpenWebView(String url)
	{
		SdkMgr.getInst().ntOpenWebView(url);
	}

	public void ntVerifyMobile(int type)
	{
		SdkMgr.getInst().ntVerifyMobile(type);
	}

	public void ntCloseFlash()
	{
		SdkMgr.getInst().ntCloseFlash();
	}
	
	/**
	 * Generic request channel to the SDK. ntShare's compatibility mode also uses it, and results
	 * come back through onExtendFuncCall.
	 */
	public void ntExtendFunc(String data)
	{
		SdkMgr.getInst().ntExtendFunc(data);
	}

	public void ntDLExtendFunc(final String data)
	{
		// This does nothing until onCreate has stored an activity. Otherwise the request to the
		// download instance is posted to the UI thread and runs later. It does not check
		// m_is_dl_init.
		if (m_context != null) {
			m_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SdkMgr.getDLInst().extendFunc(data);
				}
			});
		}
	}

	/**
	 * Both the binding and the flag assignment run later on the UI thread. A ntQueryDownloadInfo
	 * call made right after this may therefore still see the downloader as not initialised and get
	 * "".
	 */
	public void ntInitDownloader()
	{
		if (m_context != null) {
			m_context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SdkMgr.getDLInst().setContext(m_context);
					// The download instance's progress and finish events come back to onProgress
					// and onFinish on this object.
					SdkMgr.getDLInst().setDownloadCallback(PluginNeoXUniSDK.this);
					m_is_dl_init = true;
				}
			});
		}
	}

	public String ntQueryDownloadInfo()
	{
		// This returns "" until the downloader is bound. After that it returns the last JSON
		// cached by onProgress or onFinish, which is still "" until the first event arrives.
		String ret_data = "";
		if (m_is_dl_init)
			ret_data = m_dl_progress_info;
		return ret_data;
	}
	
	public void ntOpenEchoes()
	{
		SdkMgr.getInst().ntOpenEchoes();
	}
	
	public void ntRemoveCheckedOrders(String channelOrderId) 
	{
		SdkMgr.getInst().ntRemoveCheckedOrders(channelOrderId);
	}
	
	public OrderInfo[] ntGetCheckedOrders()
	{
		List<OrderInfo> ret = SdkMgr.getInst().ntGetCheckedOrders();
		// A null list from the SDK stays null, and an empty list becomes a zero-length array.
		return (ret == null) ? null : ret.toArray(new OrderInfo[ret.size()]);
	}
	
	public void ntCreateQRCode(String text, int width, int height, String path)
	{
		SdkMgr.getInst().ntCreateQRCode(text, width, height, path);
	}
	
	public void ntCreateQRCode(String text, int width, int height, String path, String bmpPath)
	{
		SdkMgr.getInst().ntCreateQRCode(text, width, height, path, bmpPath);
	}
	
	public void ntScannerQRCode(String ticket)
	{
		SdkMgr.getInst().ntScannerQRCode(ticket);
	}

	public String getPayChannel()
	{
		return SdkMgr.getInst().getPayChannel();
	}
	
	public int getAuthType() 
	{
		return SdkMgr.getInst().getAuthType();
	}
	
	public void ntShowDaren()
	{
		SdkMgr.getInst().ntShowDaren();
	}

	/**
	 * The first matching type decides the format. A null object or any other type returns null,
	 * since instanceof is false for null.
	 */
	public String toJSONString(Object object)
	{
		if (object instanceof OrderInfo)
			return OrderInfo.obj2Json((OrderInfo) object).toString();
		if (object instanceof ShareInfo)
			return ShareInfo.obj2JsonStr((ShareInfo) object);
		if (object instanceof AccountInfo)
			return AccountInfo.obj2Json((AccountInfo) object).toString();
		if (object instanceof SkuDetailsInfo)
			return SkuDetailsInfo.obj2Json((SkuDetailsInfo) object).toString();
		return null;
	}
	
	public OrderInfo newOrderInfo(String jsonStr)
	{
		return new OrderInfo(jsonStr);
	}
	
	public OrderInfo newOrderInfo(OrderInfo order)
	{
		return new OrderInfo(order);
	}
	
	/**
	 * Keys come out in the Hashtable's enumeration order. Passing this same array back to
	 * getProductListValues gives values at matching indexes. An empty or missing table gives null,
	 * not an empty array.
	 */
	public String[] getProductListKeys()
	{
		Hashtable<String, OrderInfo.ProductInfo> productList = OrderInfo.getProductList();
		if (productList == null || productList.size() == 0)
			return null;
		List<String> keys = Collections.list(productList.keys());
		return keys.toArray(new String[keys.size()]);
	}
	
	public OrderInfo.ProductInfo[] getProductListValues(String[] keys)
	{
		Hashtable<String, OrderInfo.ProductInfo> productList = OrderInfo.getProductList();
		// This returns null unless the key count equals the table size. A key missing from the
		// table yields a null slot: for table {a, b} and keys {a, x} the result is [info for a,
		// null].
		if (productList == null || productList.size() == 0 || 
				keys == null || keys.length == 0 || keys.length != productList.size())
			return null;
		OrderInfo.ProductInfo[] results = new OrderInfo.ProductInfo[productList.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = productList.get(keys[idx]);
		return results;
	}
	
	public String[] getSdkPidKeys(OrderInfo.ProductInfo info)
	{
		// sdkPids must be non-null here, since size() is called on it directly. An empty map gives
		// null.
		if (info.sdkPids.size() == 0)
			return null;
		String[] keys = new String[info.sdkPids.size()];
		return info.sdkPids.keySet().toArray(keys);
	}
	
	public String[] getSdkPidValues(OrderInfo.ProductInfo info, String[] keys)
	{
		// Same pairing rule as getProductListValues: the keys array must have exactly as many
		// entries as the map, and each slot gets the value for the key at that index.
		if (info.sdkPids.size() == 0 || 
				keys == null || keys.length == 0 || keys.length != info.sdkPids.size())
			return null;
		String[] results = new String[info.sdkPids.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = info.sdkPids.get(keys[idx]);
		return results;
	}
	
	public void regProduct(String pid, String name, float price, int quantity)
	{
		OrderInfo.regProduct(pid, name, price, quantity);
	}
	
	public void regProduct(String pid)
	{
		OrderInfo.regProduct(pid);
	}
	
	/**
	 * Overload that takes a product's SDK ids as parallel arrays, the reverse of
	 * getSdkPidKeys/getSdkPidValues.
	 */
	public void regProduct(String pid, String name, float price, int quantity, String[] keys, String[] values)
	{
		HashMap<String, String> sdkPids = null;
		// The map is built only when both arrays are non-empty and the same length. In every other
		// case null is passed, the same as registering without SDK ids.
		if (keys != null && values != null &&
				keys.length > 0 && values.length > 0 && keys.length == values.length)
		{
			sdkPids = new HashMap<String, String>();
			// A repeated key keeps its last value: keys {a, a} with values {1, 2} produce {a=2}.
			for (int idx = 0; idx < keys.length; idx++)
				sdkPids.put(keys[idx], values[idx]);
		}
		OrderInfo.regProduct(pid, name, price, quantity, sdkPids);
	}
	
	public boolean hasProduct(String pid)
	{
		return OrderInfo.hasProduct(pid);
	}
	
	public String[] getSdkPidKeys(OrderInfo order)
	{
		// This reads the order's map once for the checks and again for the keys. Null or empty
		// gives null.
		Map<String, String> sdkPids = order.getSdkPids();
		if (sdkPids == null || sdkPids.size() == 0)
			return null;
		String[] keys = new String[sdkPids.size()];
		return order.getSdkPids().keySet().toArray(keys);
	}
	
	public String[] getSdkPidValues(OrderInfo order, String[] keys)
	{
		Map<String, String> sdkPids = order.getSdkPids();
		// The keys array must match the map size exactly, and slot i holds the value for keys[i].
		if (sdkPids.size() == 0 || 
				keys == null || keys.length == 0 || keys.length != sdkPids.size())
			return null;
		String[] results = new String[sdkPids.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = sdkPids.get(keys[idx]);
		return results;
	}
	
	public QueryRankInfo newQueryRankInfo() 
	{
		return new QueryRankInfo();
	}
	
	public QueryRankInfo newQueryRankInfo(String jsonStr)
	{
		return QueryRankInfo.jsonStr2Obj(jsonStr);
	}
	
	public ShareInfo newShareInfo() 
	{
		return new ShareInfo();
	}
	
	public ShareInfo newShareInfo(String jsonStr)
	{
		return ShareInfo.jsonStr2Obj(jsonStr);
	}
	
	public String[] getTextMsgKeys(ShareInfo info)
	{
		// This and the getters below read a map from ShareInfo as parallel arrays: call the Keys
		// method first, then pass that array to the matching Values method to get values in the
		// same order.
		Map<String, String> textMsg = info.getTextMsg();
		if (textMsg == null || textMsg.size() <= 0)
			return null;
		String[] keys = new String[textMsg.size()];
		return textMsg.keySet().toArray(keys);
	}
	
	public String[] getTextMsgValues(ShareInfo info, String[] keys)
	{
		Map<String, String> textMsg = info.getTextMsg();
		// An empty keys array is rejected too: the map has at least one entry here, so length 0
		// can never equal its size.
		if (textMsg == null || textMsg.size() <= 0 || keys == null || keys.length != textMsg.size())
			return null;
		String[] results = new String[textMsg.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = textMsg.get(keys[idx]);
		return results;
	}
	
	public void setTextMsg(ShareInfo info, String[] keys, String[] values)
	{
		// Invalid input leaves info untouched. Valid input replaces the whole map rather than
		// merging into it. The sub, alt and link setters below follow the same rules.
		if (keys == null || values == null || keys.length != values.length || keys.length == 0)
			return;
		Map<String, String> textMsg = new HashMap<String, String>();
		for (int idx = 0; idx < keys.length; idx++)
			textMsg.put(keys[idx], values[idx]);
		info.setTextMsg(textMsg);
	}
	
	public String[] getSubTextMsgKeys(ShareInfo info)
	{
		Map<String, String> subTextMsg = info.getSubTextMsg();
		if (subTextMsg == null || subTextMsg.size() <= 0)
			return null;
		String[] keys = new String[subTextMsg.size()];
		return subTextMsg.keySet().toArray(keys);
	}
	
	public String[] getSubTextMsgValues(ShareInfo info, String[] keys)
	{
		Map<String, String> subTextMsg = info.getSubTextMsg();
		if (subTextMsg == null || subTextMsg.size() <= 0 || keys == null || keys.length != subTextMsg.size())
			return null;
		String[] results = new String[subTextMsg.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = subTextMsg.get(keys[idx]);
		return results;
	}
	
	public void setSubTextMsg(ShareInfo info, String[] keys, String[] values)
	{
		if (keys == null || values == null || keys.length != values.length || keys.length == 0)
			return;
		Map<String, String> subTextMsg = new HashMap<String, String>();
		for (int idx = 0; idx < keys.length; idx++)
			subTextMsg.put(keys[idx], values[idx]);
		info.setSubTextMsg(subTextMsg);
	}
	
	public String[] getAltTextMsgKeys(ShareInfo info)
	{
		Map<String, String> altTextMsg = info.getAltTextMsg();
		if (altTextMsg == null || altTextMsg.size() <= 0)
			return null;
		String[] keys = new String[altTextMsg.size()];
		return altTextMsg.keySet().toArray(keys);
	}
	
	public String[] getAltTextMsgValues(ShareInfo info, String[] keys)
	{
		Map<String, String> altTextMsg = info.getAltTextMsg();
		if (altTextMsg == null || altTextMsg.size() <= 0 || keys == null || keys.length != altTextMsg.size())
			return null;
		String[] results = new String[altTextMsg.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = altTextMsg.get(keys[idx]);
		return results;
	}
	
	public void setAltTextMsg(ShareInfo info, String[] keys, String[] values)
	{
		if (keys == null || values == null || keys.length != values.length || keys.length == 0)
			return;
		Map<String, String> altTextMsg = new HashMap<String, String>();
		for (int idx = 0; idx < keys.length; idx++)
			altTextMsg.put(keys[idx], values[idx]);
		info.setAltTextMsg(altTextMsg);
	}
	
	public String[] getLinkTextMsgKeys(ShareInfo info)
	{
		Map<String, String> linkTextMsg = info.getLinkTextMsg();
		if (linkTextMsg == null || linkTextMsg.size() <= 0)
			return null;
		String[] keys = new String[linkTextMsg.size()];
		return linkTextMsg.keySet().toArray(keys);
	}
	
	public String[] getLinkTextMsgValues(ShareInfo info, String[] keys)
	{
		Map<String, String> linkTextMsg = info.getLinkTextMsg();
		if (linkTextMsg == null || linkTextMsg.size() <= 0 || keys == null || keys.length != linkTextMsg.size())
			return null;
		String[] results = new String[linkTextMsg.size()];
		for (int idx = 0; idx < keys.length; idx++)
			results[idx] = linkTextMsg.get(keys[idx]);
		return results;
	}
	
	public void setLinkTextMsg(ShareInfo info, String[] keys, String[] values)
	{
		if (keys == null || values == null || keys.length != values.length || keys.length == 0)
			return;
		Map<String, String> linkTextMsg = new HashMap<String, String>();
		for (int idx = 0; idx < keys.length; idx++)
			linkTextMsg.put(keys[idx], values[idx]);
		info.setLinkTextMsg(linkTextMsg);
	}
	
	public String[] getToUserList(ShareInfo info)
	{
		// Null or empty gives null, so native code never receives a zero-length array from this
		// getter.
		List<String> toUserList = info.getToUserList();
		if (toUserList == null || toUserList.size() <= 0)
			return null;
		return toUserList.toArray(new String[toUserList.size()]);
	}
	
	public void setToUserList(ShareInfo info, String[] toUserList)
	{
		// A null or empty array first clears the current list in place. A null array stops there;
		// an empty array then also replaces the list with a new empty one.
		if (toUserList == null || toUserList.length == 0) {
			List<String> currentList = info.getToUserList();
			if (currentList != null)
				currentList.clear();
		}
		// A copy of the caller's array, so that a later clear() can empty it.
		if (toUserList != null)
			info.setToUserList(new ArrayList<String>(Arrays.asList(toUserList)));
	}
	
	public AccountInfo newAccountInfo()
	{
		return new AccountInfo();
	}
	
	public AccountInfo newAccountInfo(String jsonStr)
	{
		return new AccountInfo(jsonStr);
	}
	
	public SkuDetailsInfo newSkuDetailsInfo(String type, String skuId, String price,
			String currencyCode, String description, String title, String jsonExtra)
	{
		return new SkuDetailsInfo(type, skuId, price, currencyCode, description, title, jsonExtra);
	}

	/**
	 * This flattens only the top level of a JSON object into strings. Numbers and nested values
	 * become their JSON text: {"lv":3,"tags":["a"]} gives lv="3" and tags=["a"] as text. Input
	 * that is not a JSON object throws, which ntTrackEvent catches.
	 */
	private static Map<String, String> toMap(String json) throws Exception
	{
		Map<String, String> m = new HashMap<String, String>();
		JSONObject o = new JSONObject(json);
		Iterator it = o.keys();
		while (it.hasNext())
		{
			String key = (String) it.next();
			m.put(key, o.get(key).toString());
		}
		return m;
	}

	/**
	 * The event is sent on the UI thread and only once onCreate has stored an activity. Bad JSON
	 * is caught inside the runnable and printed, and that event is dropped.
	 */
	void ntTrackEvent(final String eventName, final String json) {
		if (m_context != null) {
			m_context.runOnUiThread(new Runnable() {
				public void run() {
					try {
						AdvertMgr.getInst().trackEvent(eventName, toMap(json));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	};

	
	// members
	private Activity m_context = null;
	/**
	 * Set only by finishInit, true exactly when its ret was 0.
	 */
	private boolean m_is_init = false;
	/**
	 * True from the start of an init request until finishInit runs. Both onCreate and ntInit set
	 * it before calling the SDK.
	 */
	private boolean m_is_initing = false;
	/**
	 * Set on the UI thread by ntInitDownloader and never cleared. It gates ntQueryDownloadInfo.
	 */
	private boolean m_is_dl_init = false;
	/**
	 * Last download JSON text from onProgress or onFinish. It starts as "" so polls before the
	 * first event return an empty string.
	 */
	private String m_dl_progress_info = "";
}
