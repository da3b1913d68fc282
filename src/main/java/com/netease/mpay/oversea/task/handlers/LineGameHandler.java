/*
 * Runs the LINE_GAME channel login through LineGameAuth inside the flow inherited from
 * LineLoginHandler, by overriding startLineLogin, retryLogin and getChannelType. A listener
 * registered before each SDK login sends success tokens to loginWithToken and failures to
 * onLoginFailed. onDestroy drops the SDK object and clears the registered callbacks.
 */
package com.netease.mpay.oversea.task.handlers;

import android.app.Activity;
import android.content.Intent;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.oauth.AuthCallback;
import com.netease.mpay.oversea.oauth.LineGameAuth;
import com.netease.mpay.oversea.support.ErrorMessage;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.tools.Logging;

public class LineGameHandler extends LineLoginHandler {

	/**
	 * Created in the constructor and set to null in onDestroy.
	 */
	private LineGameAuth lineGameSdk;

	public LineGameHandler(Activity activity) {
		super(activity);
		Logging.log("activity:LineGameHandler:" + activity + ", handler:"
				+ this);
		lineGameSdk = new LineGameAuth();
	}

	public static void launch(Activity instance, HandlerArgs.CallbackRequest loginRequest) {
		Intent dataIntent = new Intent();
		dataIntent.putExtra("data", loginRequest);
		MpayActivity.launchLineGameLogin(instance, dataIntent);
	}

	@Override
	protected void startLineLogin() {
		lineGameSdk.init(activity);
		Logging.log("lineLogin: activity:" + activity + ", isFinish:"
				+ activity.isFinishing());

		startSdkLogin();
	}

	private void startSdkLogin() {
		// For the bind, API-bind, switch-account and login-bind scenes, the SDK is logged out
		// before login; a plain login keeps its state.
		if (BaseApiRequest.Scene.BIND_USER == request.loginType || BaseApiRequest.Scene.API_BIND == request.loginType
				|| BaseApiRequest.Scene.SWITCH_ACCOUNT == request.loginType || BaseApiRequest.Scene.LOGIN_BIND == request.loginType) {
			lineGameSdk.logout();
		}

		// The listener is registered before login, so the SDK's result has a callback to reach.
		LineGameAuth.CallbackHandler.getInstance().addLoginCallback(
				new LineLoginListener(this));
		lineGameSdk.login(activity);
	}

	@Override
	protected LoginType getChannelType() {
		return LoginType.LINE_GAME;
	}

	@Override
	protected void retryLogin() {
		// Each retry logs out first, then registers a fresh listener and logs in again.
		lineGameSdk.logout();
		startSdkLogin();
	}

	/**
	 * A static nested class holding an explicit owner reference.
	 */
	private static class LineLoginListener implements AuthCallback {

		private LineGameHandler owner;

		public LineLoginListener(LineGameHandler owner) {
			super();
			this.owner = owner;
		}

		@Override
		public void onFailure(int code) {
			Logging.log("Login Failed, code=" + code);
			owner.onLoginFailed(code);
		}

		@Override
		public void onSuccess(String mid, String token) {
			Logging.log("Login Success,mid=" + mid);
			owner.loginWithToken(token);
		}
	}

	private void onLoginFailed(int code) {
		// The SDK is logged out on every failure, before either reporting path.
		lineGameSdk.logout();
		if(loginHandler != null) {
			// 10002 for the default Line flow, 10001 otherwise
			int errcode = loginHandler instanceof LineDefaultCallback ? 10002 : 10001;
			loginHandler.onError(errcode,new ApiError(new ErrorMessage.MessageBuilder(request.sessionId).
					setTextResource(activity,R.string.netease_mpay_oversea__login_line_connect_err).setCode(activity,code).build().getValue()));
		} else {
			// With no loginHandler to report to, the screen just closes.
			finishActivity();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		lineGameSdk = null;
		// Clears every login callback on the shared handler, including those added by
		// startSdkLogin.
		LineGameAuth.CallbackHandler.getInstance().clearCallbacks();
	}

}
