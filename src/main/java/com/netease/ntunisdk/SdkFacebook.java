/*
 * Adapts the UniSDK channel interface to the Facebook Android SDK for login, profile lookup,
 * sharing (share dialog, explicit intent, Messenger, page link), friend lists, achievements,
 * scores and live-video stream URLs. Most Graph operations go through checkSession. It reuses the
 * current access token when that token holds the required permissions, or else starts a
 * LoginManager login. It then invokes a SessionCallback, whose call runs the Graph request and
 * whose fail reports an empty or failed result. Every outcome returns asynchronously through the
 * base class's loginDone and ...Finished methods. init must run first because it creates the
 * CallbackManager, and the host must forward activity results to sdkOnActivityResult, which feeds
 * the Facebook callbacks and the custom share request codes. The share in progress stays in
 * mCachedInfo until shareFinished clears it.
 */
package com.netease.ntunisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.QueryRankInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login data is written twice: UIN, SESSION, FB_UID and CHANNEL_UID go to this instance's props
 * through setPropStr, and user data such as FB_UID, FB_SESSION, USR_NAME and UEMAIL goes to
 * SdkMgr's shared props, which queryMyAccount later reads back.
 */
public class SdkFacebook extends SdkBase {
	private static final String TAG = "UniSDK SdkFacebook";

    /**
     * Taking abs and then modulo 65535 keeps the hash-derived base code below 65535. The like and
     * intent codes take the next two values, so sdkOnActivityResult can tell the three custom
     * requests apart.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = Math.abs(SdkFacebook.TAG.hashCode()) % 65535;
    private static final int REQUEST_CODE_LIKE = REQUEST_CODE_SHARE_TO_MESSENGER + 1;
    private static final int REQUEST_CODE_SHARE_TO_FB_INTENT = REQUEST_CODE_LIKE + 1;

	/**
	 * Created in init and shared by every login, share dialog, message dialog and game request
	 * dialog. Results only reach those callbacks because sdkOnActivityResult forwards each
	 * activity result to it.
	 */
	private CallbackManager callbackManager;
	/**
	 * The token tracker mirrors every current-token change into the UID props through
	 * dealOnSuccess. The profile tracker does nothing on change. exit stops both trackers.
	 */
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	/**
	 * Each list is replaced by a fresh list at the start of its Graph reply callback and then
	 * passed to the matching ...Finished call, so it only ever holds the latest query's result.
	 */
	private List<AccountInfo> availFriList;
	private List<AccountInfo> friList;
	private List<AccountInfo> friInGameList;

	/**
	 * call receives either a LoginResult rebuilt from the cached token, when no login was needed,
	 * or the result of a completed login flow. Callers run their Graph request from there.
	 */
	private interface SessionCallback {
		void call(LoginResult result);

		/** The login was cancelled (code 1) or failed (code 10). */
		void fail(int code);
	}

	public SdkFacebook(Context ctx) {
		super(ctx);
		UniSdkUtils.i(TAG, "SdkFacebook constructed");
	}

	/**
	 * Returned by getSDKVersion and used as the prefix of getUniSDKVersion.
	 */
	private static final String SDK_VERSION = "4.29.0";

    /**
     * BASIC is an array because it is passed straight as the varargs permission list. The single
     * strings are passed the same way as a one-element list.
     */
    private static final class Permission {
        static final String[] BASIC = {"public_profile"};
        static final String USER_FRDS = "user_friends";
        static final String PUBLISH_VIDEO = "publish_video";
    }
	
	/**
	 * Returns false for a null token. Returns true for a non-null token when no permissions are
	 * asked. Otherwise returns true only if the token holds every asked permission: owning
	 * {public_profile} and asking {public_profile, user_friends} gives false.
	 */
	private boolean permissionEnough(AccessToken accessToken, String... permissions) {
		boolean result = false;
		if (accessToken != null) {
			if (permissions != null && permissions.length != 0) {
				Set<String> owning = accessToken.getPermissions();
				UniSdkUtils.i(TAG, "permissionEnough: " + Arrays.toString(permissions));
				UniSdkUtils.i(TAG, "owning: " + owning);
				result = true;
				// Once result turns false it stays false, because the first branch also requires
				// result to be true. One missing permission therefore decides the outcome.
				for (String per : permissions) {
					if (result && owning.contains(per)) {
						result = true;
					} else {
						result = false;
					}
				}
			} else {// no check
				result = true;
			}
		}
		return result;
	}

	/**
	 * process token info
	 */
	private void dealOnSuccess(AccessToken token) {
		// A null token, which the token tracker passes after logout, leaves the props untouched.
		// Otherwise the user id becomes both FB_UID and CHANNEL_UID, locally and in SdkMgr, and
		// the token string becomes FB_SESSION.
		if (token != null) {
			String fbid = token.getUserId();
			UniSdkUtils.d(TAG, "fbid=" + fbid);
			setPropStr("FB_UID", fbid);
			setPropStr("CHANNEL_UID", fbid);
			SdkMgr.getInst().setPropStr("FB_UID", fbid);
			SdkMgr.getInst().setPropStr("CHANNEL_UID", fbid);
			SdkMgr.getInst().setPropStr("FB_SESSION", token.getToken());
		}
	}
	
	/**
	 * bRead picks read or publish login. getRtmp passes false for publish_video, and every other
	 * caller passes true. Permissions must be non-empty on the login path because Arrays.asList
	 * wraps them as the request list.
	 */
	private void checkSession(final SessionCallback cb, boolean bRead, String... permissions) {
		UniSdkUtils.i(TAG, "checkSession, bRead=" + bRead);
		AccessToken cachedToken = AccessToken.getCurrentAccessToken();
		UniSdkUtils.i(TAG, "getCurrentAccessToken: " + cachedToken);
		if (permissionEnough(cachedToken, permissions)) {
			UniSdkUtils.i(TAG, "no more auth");
			// On the cached-token path the tracker may not have fired in this process, so the UID
			// props are filled here only when FB_UID is still empty.
			if (TextUtils.isEmpty(getPropStr("FB_UID", null))) {
				dealOnSuccess(cachedToken);
			}
			// The LoginResult is rebuilt from the cached token so callers handle both paths alike
			// and always read the token through result.getAccessToken().
			cb.call(new LoginResult(cachedToken, cachedToken.getPermissions(), cachedToken.getDeclinedPermissions()));
		} else {
			// The login callback is registered on the shared callbackManager before login starts,
			// so the result delivered through sdkOnActivityResult reaches this checkSession call's
			// SessionCallback.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
				@Override
				public void onSuccess(LoginResult result) {
					UniSdkUtils.d(TAG, "checkSession onSuccess, result=" + result);
					AccessToken token = result.getAccessToken();
					dealOnSuccess(token);
					cb.call(result);
				}

				@Override
				public void onCancel() {
					UniSdkUtils.d(TAG, "on login callback, login cancelled");

					// log out so that the next login attempt starts clean
					LoginManager.getInstance().logOut();
					resetCommonProp();

					// Cancel reports code 1 and error reports code 10 to the caller, which ends its
					// login, share or query with it.
					cb.fail(1);
				}

				@Override
				public void onError(FacebookException exception) {
					UniSdkUtils.d(TAG, "on login callback, login failed, errorMsg=" + exception.getMessage());

					// log out so that the next login attempt starts clean
					LoginManager.getInstance().logOut();
					resetCommonProp();

					cb.fail(10);
				}
			});
			// The login dialog runs on myCtx as an Activity, so this class must be built with an
			// Activity context whenever a login can be triggered.
			List<String> permissionList = Arrays.asList(permissions);
			if (bRead) {
				LoginManager.getInstance().logInWithReadPermissions((Activity) myCtx, permissionList);
			} else {
				LoginManager.getInstance().logInWithPublishPermissions((Activity) myCtx, permissionList);
			}
		}
	}

	/**
	 * Sets the feature flags, initializes the Facebook SDK once, creates callbackManager and the
	 * trackers, and then reports success with code 0 at once. No network check happens here.
	 */
	@Override
	public void init(OnFinishInitListener initListner) {
		UniSdkUtils.i(TAG, "init");

		setPropInt("FEATURE_HAS_SHARE", 1);
		setPropInt("FEATURE_HAS_FRIEND", 1);
		setPropInt("FEATURE_HAS_RANK", 1);
		setPropInt("FEATURE_HAS_LOGOUT", 1);

        // sdkInitialize gets the application context so the SDK does not hold on to the Activity.
        // The isInitialized guard keeps a repeated init from reinitializing it.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(myCtx.getApplicationContext());
        }

		// Callback registration
		callbackManager = CallbackManager.Factory.create();

		// Creating an AccessTokenTracker starts tracking, so from here on any token change,
		// including logout to null, goes through dealOnSuccess.
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
				dealOnSuccess(currentAccessToken);
			}
		};
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
			}
		};

		// A null listener is allowed. Initialization still happens, and only the notification is
		// skipped.
		if (initListner != null) {
			initListner.finishInit(0);
		}
	}

	/**
	 * Login is getMyInfo with isLogin set, so it ends in loginDone(0) after the profile request,
	 * or in loginDone(1 or 10) when the login is cancelled or fails.
	 */
	@Override
	public void login() {
		UniSdkUtils.i(TAG, "login");
		getMyInfo(true, null);
	}

	/**
	 * Ensures a public_profile session and then fetches /me with the requested fields. With
	 * isLogin it completes login. Otherwise it hands the reply JSON, or null, to callback, which
	 * may be null.
	 */
	private void getMyInfo(final boolean isLogin, final MyInfoCallback callback) {
		checkSession(new SessionCallback() {
			@Override
			public void call(final LoginResult result) {
				GraphRequest request = GraphRequest.newMeRequest(result.getAccessToken(),
						new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject object, GraphResponse response) {
								UniSdkUtils.d(TAG, "on login callback, login successfully: " + object);
								UniSdkUtils.d(TAG, "on login callback, login successfully: " + response);
								// The reply body is read from response.getJSONObject(), not from
								// the object parameter. A reply with no body skips the UEMAIL,
								// USR_NAME and UHOMETOWN props, but login still completes below.
								if (response != null) {
									JSONObject jsonObj = response.getJSONObject();
									if (jsonObj != null) {
										UniSdkUtils.i(TAG, "UEMAIL=" + jsonObj.optString("email") + ", USR_NAME="
												+ jsonObj.optString("name"));
										SdkMgr.getInst().setPropStr("UEMAIL", jsonObj.optString("email"));
										SdkMgr.getInst().setPropStr("USR_NAME", jsonObj.optString("name"));

										if (jsonObj.optJSONObject("hometown") != null) {
											JSONObject htJson = jsonObj.optJSONObject("hometown");
											SdkMgr.getInst().setPropStr("UHOMETOWN", htJson.optString("name"));
											UniSdkUtils.i(TAG, "UHOMETOWN=" + htJson.optString("name"));
										}
									}
								}

								// UIN and SESSION come from the token, not from the Graph reply,
								// so they are set even when the /me request returned an error.
								AccessToken token = result.getAccessToken();
								setPropStr("UIN", token.getUserId());
								setPropStr("SESSION", token.getToken());

								SdkMgr.getInst().setPropStr("FB_SESSION", token.getToken());

								setLoginStat(1);

								// A login call reports loginDone(0) here even if the profile
								// fields were missing. Non-login callers get the JSON body, or
								// null when there was no response.
								if (isLogin) {
									loginDone(0);
								} else if (callback != null) {
									callback.done(response == null ? null : response.getJSONObject());
								}
							}
						});
				Bundle parameters = new Bundle();

				// picture.height(200).width(200) asks Graph for a 200x200 picture, which
				// queryMyAccount reads as picture.data.url.
				parameters.putString("fields", "id,name,email,hometown,likes,picture.height(200).width(200)");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void fail(int code) {
				// Forwards the session failure code unchanged, 1 for cancel and 10 for error, to
				// loginDone, or gives the non-login callback null.
				if (isLogin) {
					loginDone(code);
				} else if (callback != null) {
					callback.done(null);
				}
			}
		}, true, Permission.BASIC);
	}

	@Override
	public String getLoginSession() {
		// Until hasLogin is true the session reads as the literal "not_login" and the uid as "".
		// After that both come from the props set in getMyInfo.
		return hasLogin() ? getPropStr("SESSION") : "not_login";
	}

	@Override
	public String getLoginUid() {
		return hasLogin() ? getPropStr("UIN") : "";
	}
	
	/**
	 * The key looked up in sdkInstMap. When present, that entry handles order checks in preference
	 * to any other.
	 */
	private static final String CHANNEL_AMAZON = "amazon";
	@Override
	public void checkOrder(OrderInfo order) {
		UniSdkUtils.i(TAG, "checkOrder");
        SdkBase inst;
		// Order checking is handed to a sub-SDK instance held in sdkInstMap. The order is tagged
		// with the "amazon" channel only when that key is chosen.
		if (null != sdkInstMap && sdkInstMap.size() >= 1) {
			if (sdkInstMap.containsKey(CHANNEL_AMAZON)) {
				order.setOrderChannel(CHANNEL_AMAZON);
				inst = sdkInstMap.get(CHANNEL_AMAZON);
			} else {
				// Without the "amazon" key the first key in the map's iteration order is used.
				// With two entries, which one wins depends on the map's ordering.
				Iterator<String> iterator = sdkInstMap.keySet().iterator();
				String first = iterator.next();
				inst = sdkInstMap.get(first);
			}
			inst.checkOrder(order);
		} else {
			// With no sub-SDK the order finishes at once with status 3 and the logged reason,
			// through checkOrderDone.
			UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
			order.setOrderStatus(3);
			order.setOrderErrReason("sdkInstMap为空或size()小于1");
			checkOrderDone(order);
		}
	}

	@Override
	public String getChannel() {
		return "facebook_sdk";
	}

	/**
	 * Stops both trackers before the base exit, so later token changes no longer rewrite the UID
	 * props.
	 */
	@Override
	public void exit() {
		UniSdkUtils.i(TAG, "exit");

		// Stops tracking the current access token.
		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
		// Stops tracking the current Profile.
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}

		super.exit();
	}

	@Override
	public void sdkOnResume() {
	}

	@Override
	public void sdkOnPause() {
	}

	/**
	 * Forwarding is unconditional. Each helper below acts only on its own request code, and
	 * callbackManager ignores codes it did not issue.
	 */
	@Override
	public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
		UniSdkUtils.i(TAG, "sdkOnActivityResult");
		UniSdkUtils.d(TAG, "requestCode=" + requestCode);
		UniSdkUtils.d(TAG, "resultCode=" + resultCode);

		// callbackManager is used without a null check, so init must have run before any activity
		// result arrives.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		share2FbLikeCallback(requestCode, resultCode);
		share2FbMessengerCallback(requestCode);
		share2FbIntentCallback(requestCode);
	}

	/**
	 * Holds the share in progress so fbCallback.onError can retry it through an explicit intent.
	 * It is set by share and cleared by shareFinished.
	 */
	private ShareInfo mCachedInfo = null;
	@Override
	public void share(ShareInfo shareInfo) {
		UniSdkUtils.i(TAG, "share");
		UniSdkUtils.d(TAG, "shareInfo=" + shareInfo);

		// A null ShareInfo fails at once and leaves mCachedInfo as it was.
		if (shareInfo == null) {
			UniSdkUtils.i(TAG, "shareInfo is null");
			shareFinished(false);
		} else {
			mCachedInfo = shareInfo;
			// Channel 115 goes to the Messenger path and channel 116 to the page-link path. Every
			// other channel value goes through share2Facebook, where the type decides the action.
			if (115 == shareInfo.getShareChannel()) {
				share2FacebookMessenger(shareInfo);
			} else if (SHARE_CHANNEL_FACEBOOK_LIKE_NEW == shareInfo.getShareChannel()) {
				share2FbLikeNew(shareInfo);
			} else {
				share2Facebook(shareInfo);
			}
		}
	}

	/**
	 * The special types (invite, game request, RTMP, clear token) are handled before any session
	 * logic. Only content shares reach the dialog path.
	 */
	private void share2Facebook(final ShareInfo shareInfo) {
		UniSdkUtils.i(TAG, "share2Facebook");
		String type = shareInfo.getType();
		
		// Intent 分享不用检查 session
		boolean ignoreCheckSession = hasInstallFbApp("com.facebook.katana");

		// TYPE_INVITE is routed to the same game request dialog as TYPE_GAME_REQUEST.
		if ("TYPE_INVITE".equals(type)) {
			UniSdkUtils.w(TAG, "TYPE_INVITE is no longer supported in FACEBOOK, use TYPE_GAME_REQUEST instead. Any AppInvite will lead to GameRequest");
			gameReq(shareInfo);
		} else if ("TYPE_GAME_REQUEST".equals(type)) {
			gameReq(shareInfo);
		} else if ("TYPE_GET_RTMP".equals(type)) {
			getRtmp(shareInfo);
		} else if ("TYPE_CLEAR_TOKEN".equals(type)) {
			clearToken();
		} else {
            // When the Facebook app is installed the share dialog is shown without a login.
            // Otherwise a public_profile session is required first, and a failed login ends the
            // share with false.
            if (ignoreCheckSession) {
                doShareActions(shareInfo);
            } else {
                // callback after Login callback
                SessionCallback shareCallback = new SessionCallback() {
                    @Override
                    public void call(LoginResult result) {
                        doShareActions(shareInfo);
                    }

                    @Override
                    public void fail(int code) {
                        shareFinished(false);
                    }
                };
                checkSession(shareCallback, true, Permission.BASIC);
            }
		}
	}

	/**
	 * Fallback used by fbCallback.onError with mCachedInfo. It sends ACTION_SEND straight to the
	 * Facebook app's share handler and completes through REQUEST_CODE_SHARE_TO_FB_INTENT, which
	 * always reports success.
	 */
	private void share2FacebookThroughIntent(final ShareInfo shareInfo) {
		UniSdkUtils.i(TAG, "share2FacebookThroughIntent");

		String type = shareInfo.getType();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TITLE, shareInfo.getTitle());
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareInfo.getDesc());
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String packageName = "com.facebook.katana";
        // The explicit component targets the Facebook app's share handler by class name. If that
        // class is absent, starting the activity throws, and the chooser path below is used.
        ComponentName componentName = new ComponentName(packageName, "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias");
        sendIntent.setComponent(componentName);
        Uri uri;
		// Types are compared ignoring case here, unlike doShareActions. A type other than link,
		// image or video sends the intent with only title and subject and no MIME type.
		if ("TYPE_LINK".equalsIgnoreCase(type)) {
			String link = shareInfo.getLink();
            sendIntent.putExtra(Intent.EXTRA_TEXT, "" + link);
            sendIntent.setType("text/plain");
		} else if ("TYPE_IMAGE".equalsIgnoreCase(type)) {
			String imagePath = shareInfo.getImage();
            if (TextUtils.isEmpty(imagePath)) {
				UniSdkUtils.e(TAG, "use ShareInfo.setImage(path) to set your image path to share");
				shareFinished(false);
				return;
			}
            uri = getUriForFile(imagePath);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("image/*");
            // The Facebook package gets read access to the file URI, which it needs when
            // getUriForFile returned a FileProvider content URI.
            myCtx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else if ("TYPE_VIDEO".equalsIgnoreCase(type)) {
			String videoPath = shareInfo.getVideoUrl();
            uri = getUriForFile(videoPath);
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.setType("video/*");
            myCtx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

        // firstSuc stays false only when the explicit start threw. The throwable is swallowed so
        // the package-restricted chooser can be tried.
        boolean firstSuc = false;
        try {
            ((Activity)myCtx).startActivityForResult(sendIntent, REQUEST_CODE_SHARE_TO_FB_INTENT);
            firstSuc = true;
        } catch (Throwable t) {
        }
        // The chooser keeps the same request code, so any return from it is also reported as a
        // successful share.
        if (!firstSuc) {
            sendIntent.setPackage(packageName); // fall back to targeting the package through a chooser
            ((Activity)myCtx).startActivityForResult(Intent.createChooser(sendIntent, "Share to"), REQUEST_CODE_SHARE_TO_FB_INTENT);
        }
	}

	/**
	 * Clears mCachedInfo after reporting, so an onError arriving after completion has no share to
	 * retry.
	 */
	@Override
	public void shareFinished(boolean result) {
		super.shareFinished(result);
		mCachedInfo = null;
	}

	/**
	 * Builds link, photo or video content and shows it in a ShareDialog whose outcome goes to
	 * fbCallback.
	 */
	private void doShareActions(ShareInfo shareInfo) {
		String type = shareInfo.getType();

		// A new dialog is created per share but registered on the shared callbackManager, so only
		// the most recent dialog's result is routed through sdkOnActivityResult.
		ShareDialog shareDialog = new ShareDialog((Activity) myCtx);
		shareDialog.registerCallback(callbackManager, fbCallback);
		if ("TYPE_LINK".equals(type)) {
			UniSdkUtils.i(TAG, "share link callback");
			ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder().setContentUrl(Uri
					.parse(shareInfo.getLink())).setContentTitle(shareInfo.getTitle()).setContentDescription(
					shareInfo.getText());
			if (!TextUtils.isEmpty(shareInfo.getImage())) {
				linkBuilder.setImageUrl(Uri.parse(shareInfo.getImage()));
			}

			ShareLinkContent content = linkBuilder.build();
			shareDialog.show(content);
		} else if ("TYPE_IMAGE".equals(type)) {
			UniSdkUtils.i(TAG, "share image callback");
			SharePhoto photo;
			SharePhoto.Builder builder = new SharePhoto.Builder();
			// An in-memory bitmap takes priority over the image path. The path is only used when
			// no bitmap is set.
			if (shareInfo.getShareBitmap() != null) {
				UniSdkUtils.i(TAG, "found share bitmap");
				builder.setBitmap(shareInfo.getShareBitmap());
			} else if (!TextUtils.isEmpty(shareInfo.getImage())) {
				UniSdkUtils.i(TAG, "not found share bitmap, but found a image uri");
				// Remote images are downloaded first. The callback's ShareInfo is passed back into
				// share, so the whole share flow, including channel dispatch and session check,
				// runs again on the downloaded copy.
				if (shareInfo.getImage().startsWith("http") || shareInfo.getImage().startsWith("ftp")) {
					// this is a internet resource, need to download it firstly.
					UniSdkUtils.i(TAG, "download it firstly");
					// The return below ends this call. The dialog is shown only by the retried
					// share, or the share fails if the download failed.
					new DownloadImageAsyncTask(myCtx, shareInfo, new DownloadImageAsyncTask.Callback() {
						@Override
						public void done(boolean suc, ShareInfo shareInfoNew) {
							if (suc) {
								share(shareInfoNew);// retry after image download successfully
							} else {
								shareFinished(false);
							}
						}
					}).execute();
					return;
				}

                // A local path becomes a file or content URI depending on the OS level, the same
                // way as for intent shares.
                builder.setImageUrl(getUriForFile(shareInfo.getImage()));
			} else {
				UniSdkUtils.e(TAG, "not found share bitmap or image uri");
			}
			photo = builder.build();
			SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
			shareDialog.show(content);
		} else if ("TYPE_VIDEO".equals(type)) {
			UniSdkUtils.i(TAG, "share video callback");
			// The video path is treated as a local file, so remote video URLs are not downloaded
			// here.
			ShareVideo video = new ShareVideo.Builder().setLocalUrl(getUriForFile(shareInfo.getVideoUrl())).build();
			ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).setContentDescription(
					shareInfo.getDesc()).setContentTitle(shareInfo.getTitle()).build();
			shareDialog.show(content);
		}
	}


    /**
     * Link and video go through MessageDialog when Messenger is installed. Audio, GIF and image go
     * through MessengerUtils with a URI and MIME type. A missing type fails at once.
     */
    @SuppressLint("WrongConstant")
    private void share2FacebookMessenger(ShareInfo shareInfo) {
		UniSdkUtils.d(TAG, "share2FacebookMessenger shareInfo:" + shareInfo.toString());
		Uri uri;
		String mimeType;
		
		// Audio reads its file path from getVideoUrl, the same field that video shares use.
		if ("TYPE_AUDIO".equals(shareInfo.getType())) {
			
			mimeType = "audio/mpeg";
			uri = getUriForFile(shareInfo.getVideoUrl());
			
		} else if ("TYPE_VIDEO".equals(shareInfo.getType())) {
			
			// Without Messenger installed, the store page opens and the method returns without
			// calling shareFinished, so the share stays pending.
			if (hasInstallFbApp("com.facebook.orca")) {
				File videoFile = new File(shareInfo.getVideoUrl());
				// The video is passed as a plain file URI, not through getUriForFile.
				ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.fromFile(videoFile)).build();
				ShareVideoContent content = new ShareVideoContent.Builder().setVideo(video).setContentDescription(
						shareInfo.getDesc()).setContentTitle(shareInfo.getTitle()).build();

				MessageDialog messageDialog = new MessageDialog((Activity) myCtx);
				messageDialog.registerCallback(callbackManager, fbCallback);
				messageDialog.show(content);
				
			} else {
				UniSdkUtils.e(TAG, "messenger not installed");
				openInPlayStore(myCtx, "com.facebook.orca");
			}
			return;
			
		} else if ("TYPE_GIF".equals(shareInfo.getType())) {
			
			mimeType = "image/gif";
			uri = getUriForFile(shareInfo.getImage());
			
		} else if ("TYPE_IMAGE".equals(shareInfo.getType())) {
			
			mimeType = "image/jpeg";
			uri = getUriForFile(shareInfo.getImage());
			
		} else if ("TYPE_LINK".equals(shareInfo.getType())) {
			if (hasInstallFbApp("com.facebook.orca")) {
				// only the content url is set for messenger links
				ShareLinkContent.Builder linkBuilder = new ShareLinkContent.Builder().setContentUrl(Uri
						.parse(shareInfo.getLink()));

				MessageDialog messageDialog = new MessageDialog((Activity) myCtx);
				messageDialog.registerCallback(callbackManager, fbCallback);
				messageDialog.show(linkBuilder.build());
			} else {
				UniSdkUtils.e(TAG, "messenger not installed");
				openInPlayStore(myCtx, "com.facebook.orca");
			}
			return;
			
		} else {
			UniSdkUtils.e(TAG, "no share type was set");
			shareFinished(false);
			return;
		}

        // Messenger needs read permission on the URI before the share, because on newer OS levels
        // the URI is a FileProvider content URI.
        myCtx.grantUriPermission("com.facebook.orca", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
		ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(uri, mimeType).build();
		// The result comes back as REQUEST_CODE_SHARE_TO_MESSENGER, which
		// share2FbMessengerCallback reports as success whatever the result code.
		MessengerUtils.shareToMessenger((Activity) myCtx, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
	}

    /**
     * Below Android N (API 24) a plain file URI is returned. From N on, FileProvider builds a
     * content URI under the authority packageName + ".fb.fileprovider", which must be declared
     * with paths that cover the file.
     */
    private Uri getUriForFile(String path) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Uri.fromFile(new File(path));
        } else {
            return FileProvider.getUriForFile(myCtx, myCtx.getPackageName() + ".fb.fileprovider", new File(path));
        }
    }

	/**
	 * Tries the market scheme first. If no app handles it, the start throws and the web store URL
	 * for the same package id is opened instead.
	 */
	private static void openInPlayStore(Context context, String packageName) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (Throwable ignored) {
            // no market app, fall back to the web store
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
        }
	}

    private static final int SHARE_CHANNEL_FACEBOOK_LIKE_NEW = 116;
    /**
     * toUser holds the page id and link holds a web fallback. The outcome arrives as
     * REQUEST_CODE_LIKE and counts as success only when the returned activity reports RESULT_OK.
     */
    private void share2FbLikeNew(ShareInfo shareInfo) {
        UniSdkUtils.i(TAG, "share2FbLikeNew:" + shareInfo.toString());

        final String fbId = shareInfo.getToUser();
        // A page id that does not parse as a long leaves intFbId at 0 and forces the browser path.
        long intFbId = 0;
        // An id such as "12345" parses and allows the app path. A non-numeric id such as "mygame"
        // throws, is logged, and leaves intFbId at 0.
        try {
            intFbId = Long.parseLong(fbId);
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.e(TAG, "invalid facebook id : " + fbId);
        }

        if (hasInstallFbApp("com.facebook.katana") && intFbId != 0) {
            // Link with facebook app
            String facebookScheme = "fb://page/" + fbId;
            Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookScheme));
            ((Activity) myCtx).startActivityForResult(facebookIntent, REQUEST_CODE_LIKE);
        } else {
            // Link with browser
            String link = shareInfo.getLink();
            // An empty link, or a link that no activity can open, ends the share with false right
            // away.
            if (!TextUtils.isEmpty(link)) {
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                try {
                    ((Activity) myCtx).startActivityForResult(facebookIntent, REQUEST_CODE_LIKE);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    shareFinished(false);
                }
            } else {
                UniSdkUtils.e(TAG, "invalid link");
                shareFinished(false);
            }
        }
    }

    /**
     * Only a RESULT_OK return counts as success. Backing out of the page yields false.
     */
    private void share2FbLikeCallback(int reqCode, int resultCode) {
        if (REQUEST_CODE_LIKE == reqCode) {
            shareFinished(Activity.RESULT_OK == resultCode);
        }
    }

    /**
     * Every return from the Messenger share counts as success, since the result code is not passed
     * in.
     */
    private void share2FbMessengerCallback(int reqCode) {
        if (REQUEST_CODE_SHARE_TO_MESSENGER == reqCode) {
            shareFinished(true);// messenger shares based on all activity result
        }
    }

    /**
     * Any return from the intent share, including backing out, is reported as success.
     */
    private void share2FbIntentCallback(int reqCode) {
        if (REQUEST_CODE_SHARE_TO_FB_INTENT == reqCode) {
            shareFinished(true);
        }
    }

	@Override
	public void setFloatBtnVisible(boolean v) {
	}

	@Override
	public void upLoadUserInfo() {
	}

	/**
	 * After logOut the token tracker sees a null token, which dealOnSuccess ignores.
	 * resetCommonProp resets the props before logoutDone(0) is reported.
	 */
	@Override
	public void logout() {
		UniSdkUtils.d(TAG, "logout...");

		LoginManager.getInstance().logOut();
        resetCommonProp();

        logoutDone(0);
	}

	@Override
	public void openManager() {
	}

	@Override
	public void queryMyAccount() {
		// Reuses getMyInfo without login completion. Account id and nickname come from SdkMgr
		// props set during that call, and the raw reply JSON goes into the remark.
		getMyInfo(false, new MyInfoCallback() {
			@Override
			public void done(Object obj) {
				AccountInfo info = new AccountInfo();
				info.setAccountId(SdkMgr.getInst().getPropStr("FB_UID"));
				info.setNickname(SdkMgr.getInst().getPropStr("USR_NAME"));
				info.setRemark(obj == null ? null : obj.toString());
				if (obj instanceof JSONObject) {
					// picture.data is read when the reply has a picture, which the fields
					// requested in getMyInfo ask for.
					JSONObject picture = ((JSONObject) obj).optJSONObject("picture");
					// picture.data.url gives the 200x200 picture URL requested in getMyInfo. A
					// picture object without data would make optJSONObject return null here.
					if (picture != null) {
						info.setIcon(picture.optJSONObject("data").optString("url"));
					}
				}
				queryMyAccountFinished(info);
			}
		});
	}

	/**
	 * Needs the user_friends permission and fetches up to 5000 entries from /me/invitable_friends.
	 * The list is reported even when the session fails (empty) or parsing stops early.
	 */
	@Override
	public void queryAvailablesInvitees() {
		UniSdkUtils.i(TAG, "queryAvailablesInvitees");
	
		final GraphRequest.Callback cb = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				UniSdkUtils.i(TAG, "queryAvailablesInvitees onCompleted: " + response);
	
				// Any response, including an error or null, ends in
				// queryAvailablesInviteesFinished with whatever was parsed.
				availFriList = new ArrayList<AccountInfo>();
	
				if (response != null) {
					JSONObject jsonInvitees = response.getJSONObject();
					if (jsonInvitees != null && jsonInvitees.length() > 0) {
						// getString and getJSONObject throw JSONException on a missing key. That
						// ends the loop, but accounts added before the bad entry are still
						// reported.
						try {
							JSONArray jsonData = jsonInvitees.getJSONArray("data");
							if (jsonData != null && jsonData.length() > 0) {
								JSONObject jsonInvitee;
								for (int i = 0; i < jsonData.length(); i++) {
									jsonInvitee = jsonData.getJSONObject(i);
	
									AccountInfo account = new AccountInfo();
	
									account.setAccountId(jsonInvitee.getString("id"));
									account.setNickname(jsonInvitee.getString("name"));
									account.setInGame(false);
									
									JSONObject jsonPic = jsonInvitee.getJSONObject("picture");
									if (jsonPic != null) {
										JSONObject jsonPicData = jsonPic.getJSONObject("data");
										if (jsonPicData != null) {
											account.setIcon(jsonPicData.getString("url"));
										}
									}
	
									availFriList.add(account);
								}
								UniSdkUtils.i(TAG, "queryAvailablesInvitees, count=" + jsonData.length());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
	
				queryAvailablesInviteesFinished(availFriList);
			}
		};
	
		checkSession(new SessionCallback() {
			@Override
			public void call(LoginResult result) {
				UniSdkUtils.i(TAG, "queryAvailablesInvitees callback");
	
				Bundle bundle = new Bundle();
				// limit 5000 asks Graph to fit the list in one page. No further pages are
				// requested.
				bundle.putInt("limit", 5000);
	
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", bundle, HttpMethod.GET, cb);
				request.executeAsync();
			}

			@Override
			public void fail(int code) {
				queryAvailablesInviteesFinished(new ArrayList<AccountInfo>());
			}
		}, true, Permission.USER_FRDS);
	}

	/**
	 * Two chained requests fill friList. /me/friends adds in-game friends, then
	 * /me/invitable_friends appends non-game friends, and only the second reply (or its session
	 * failure) reports the combined list.
	 */
	@Override
	public void queryFriendList() {
		UniSdkUtils.i(TAG, "queryFriendList");

		final GraphRequest.Callback cb = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				UniSdkUtils.i(TAG, "queryFriendList onCompleted(1): " + response);

				// friList is recreated only in the first stage. The second stage appends to it, so
				// the final list holds in-game entries first and invitable entries after.
				friList = new ArrayList<AccountInfo>();

				if (response != null) {
					JSONObject jsonFriInGame = response.getJSONObject();
					if (jsonFriInGame != null && jsonFriInGame.length() > 0) {
						try {
							JSONArray jsonData = jsonFriInGame.getJSONArray("data");
							if (jsonData != null && jsonData.length() > 0) {
								JSONObject jsonFri;
								for (int i = 0; i < jsonData.length(); i++) {
									jsonFri = jsonData.getJSONObject(i);

									AccountInfo account = new AccountInfo();
									account.setAccountId(jsonFri.getString("id"));
									account.setNickname(jsonFri.getString("name"));
									account.setInGame(true);
									// The icon is built from the Graph picture URL by id, not from
									// the picture field that the request asks for.
									account.setIcon("http://graph.facebook.com/" + jsonFri.getString("id") + "/picture");
									
									friList.add(account);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				// This inner callback shadows the outer cb and ends the chain by calling
				// queryFriendListFinished.
				final GraphRequest.Callback cb = new GraphRequest.Callback() {
					@Override
					public void onCompleted(GraphResponse response) {
						UniSdkUtils.i(TAG, "queryFriendList onCompleted(2): " + response);

						if (response != null) {
							JSONObject jsonInvitees = response.getJSONObject();
							if (jsonInvitees != null && jsonInvitees.length() > 0) {
								try {
									JSONArray jsonData = jsonInvitees.getJSONArray("data");
									if (jsonData != null && jsonData.length() > 0) {
										JSONObject jsonInvitee;
										for (int i = 0; i < jsonData.length(); i++) {
											jsonInvitee = jsonData.getJSONObject(i);

											AccountInfo account = new AccountInfo();

											account.setAccountId(jsonInvitee.getString("id"));
											account.setNickname(jsonInvitee.getString("name"));
											account.setInGame(false);

											JSONObject jsonPic = jsonInvitee.getJSONObject("picture");
											if (jsonPic != null) {
												JSONObject jsonPicData = jsonPic.getJSONObject("data");
												if (jsonPicData != null) {
													account.setIcon(jsonPicData.getString("url"));
												}
											}

											friList.add(account);
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}

						queryFriendListFinished(friList);
					}
				};

				// The nested session check normally passes on the cached token, because the first
				// stage already required user_friends.
				checkSession(new SessionCallback() {
					@Override
					public void call(LoginResult result) {
						Bundle bundle = new Bundle();
						bundle.putInt("limit", 5000);

						GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", bundle, HttpMethod.GET, cb);
						request.executeAsync();
					}

					@Override
					public void fail(int code) {
						// If the second session fails, the in-game friends from the first stage
						// are still reported.
						queryFriendListFinished(friList);
					}
				}, true, Permission.USER_FRDS);
			}
		};

		// A failed first session reports an empty list, and the second stage never runs.
		checkSession(new SessionCallback() {
			@Override
			public void call(LoginResult result) {
				UniSdkUtils.i(TAG, "queryFriendList callback");

				Bundle bundle = new Bundle();
				bundle.putInt("limit", 5000);
				bundle.putString("fields", "id,name,picture.height(200).width(200)");

				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", bundle, HttpMethod.GET, cb);

				request.executeAsync();
			}

			@Override
			public void fail(int code) {
				queryFriendListFinished(new ArrayList<AccountInfo>());
			}
		}, true, Permission.USER_FRDS);
	}

	/**
	 * Posts or deletes an achievement on /me/achievements after a public_profile session. The
	 * reply's success field decides the result, and a missing reply or field gives false.
	 */
	@Override
	public void updateAchievement(final String achievenmentId, final int step) {
		UniSdkUtils.i(TAG, "updateAchievement");

		SessionCallback callback = new SessionCallback() {
			@Override
			public void call(LoginResult result) {
				Bundle params = new Bundle();
				params.putString("achievement", achievenmentId);
				HttpMethod method = HttpMethod.POST;
				// step 0 removes the achievement with DELETE. Any other value, including negative
				// ones, posts it.
				if (step == 0) {
					method = HttpMethod.DELETE;
				}
				new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/achievements", params, method,
						new GraphRequest.Callback() {
							@Override
							public void onCompleted(GraphResponse response) {
								UniSdkUtils.i(TAG, "updateAchievement onCompleted: " + response);

								boolean res = false;

								if (response != null) {
									JSONObject respJson = response.getJSONObject();
									UniSdkUtils.i(TAG, "response:" + respJson);
									if (respJson != null) {
										// optBoolean returns false when success is missing, so an
										// error reply reports false.
										res = respJson.optBoolean("success");
									}
								}

								updateAchievementFinished(res);
							}
						}).executeAsync();
			}

			@Override
			public void fail(int code) {
				updateAchievementFinished(false);
			}
		};

		checkSession(callback, true, Permission.BASIC);
	}

	/**
	 * Lists friends with in-game flag set. The owner of the friends list is the QUERY_FB_UID prop
	 * when set, and the current user otherwise.
	 */
	@Override
	public void queryFriendListInGame() {
		UniSdkUtils.i(TAG, "queryFriendListInGame");

		final GraphRequest.Callback cb = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				UniSdkUtils.i(TAG, "queryFriendListInGame onCompleted: " + response);

				friInGameList = new ArrayList<AccountInfo>();

				if (response != null) {
					JSONObject jsonFriInGame = response.getJSONObject();
					if (jsonFriInGame != null && jsonFriInGame.length() > 0) {
						try {
							JSONArray jsonData = jsonFriInGame.getJSONArray("data");
							if (jsonData != null && jsonData.length() > 0) {
								JSONObject jsonFri;
								for (int i = 0; i < jsonData.length(); i++) {
									jsonFri = jsonData.getJSONObject(i);

									AccountInfo account = new AccountInfo();
									account.setAccountId(jsonFri.getString("id"));
									account.setNickname(jsonFri.getString("name"));
									account.setInGame(true);

									JSONObject jsonPic = jsonFri.getJSONObject("picture");
									if (jsonPic != null) {
										JSONObject jsonPicData = jsonPic.getJSONObject("data");
										if (jsonPicData != null) {
											account.setIcon(jsonPicData.getString("url"));
										}
									}

									friInGameList.add(account);
								}
								UniSdkUtils.i(TAG, "queryFriendListInGame, count=" + jsonData.length());
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				queryFriendListInGameFinished(friInGameList);
			}
		};

		checkSession(new SessionCallback() {
			@Override
			public void call(LoginResult result) {
				UniSdkUtils.i(TAG, "queryFriendListInGame callback");

				Bundle bundle = new Bundle();
				bundle.putString("fields", "id,name,picture.height(200).width(200)");
				bundle.putInt("limit", 5000);

				// An empty or null QUERY_FB_UID queries /me/friends. A value such as "12345"
				// queries /12345/friends with the current token.
				String fbId = SdkMgr.getInst().getPropStr("QUERY_FB_UID");
				GraphRequest request;
				if (TextUtils.isEmpty(fbId)) {
					request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", bundle, HttpMethod.GET, cb);
				} else {
					request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + fbId + "/friends", bundle, HttpMethod.GET, cb);
				}
				
				request.executeAsync();
			}

			@Override
			public void fail(int code) {
				queryFriendListInGameFinished(new ArrayList<AccountInfo>());
			}
		}, true, Permission.USER_FRDS);
	}

    /**
     * query real time video stream token, for Facebook Graph Api Live Video
     */
    private void getRtmp(final ShareInfo shareInfo) {
		// Requests publish_video through a publish login (bRead false), then creates a live video
		// for the token's user and stores the token and both stream URLs in SdkMgr props.
		checkSession(
				new SessionCallback() {
					@Override
					public void call(LoginResult result) {
						SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", result.getAccessToken().getToken());
						
						Bundle bundle = new Bundle();
						
						// The description falls back from desc to text. When both are empty, no
						// description is sent.
						String txt = shareInfo.getDesc();
						if (TextUtils.isEmpty(txt)) {
							txt = shareInfo.getText();
						}
						if (!TextUtils.isEmpty(txt)) {
							bundle.putString("description", txt);
						}
	
						txt = shareInfo.getTitle();
						if (!TextUtils.isEmpty(txt)) {
							bundle.putString("title", txt);
						}
	
						// 设置 live 隐私
						bundle.putString("privacy", "{\"value\":\"EVERYONE\"}");
	
						// The reply is parsed here, and the share result reports whether usable
						// stream URLs came back.
						GraphRequest.Callback cb = new GraphRequest.Callback() {
	
							@Override
							public void onCompleted(GraphResponse response) {
								UniSdkUtils.i(TAG, "/live_videos: " + response);
	
								String streamUrl = null;
								String secureStreamUrl = null;
								if (response != null) {
									JSONObject jsonObject = response.getJSONObject();
									if (jsonObject != null) {
										streamUrl = jsonObject.optString("stream_url");
										secureStreamUrl = jsonObject.optString("secure_stream_url");
	
										SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", streamUrl);
										SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", secureStreamUrl);
									}
								}
	
								// optString gives "" for a missing key, so the share succeeds only
								// when both stream_url and secure_stream_url were returned
								// non-empty.
								shareFinished( !TextUtils.isEmpty(streamUrl) && !TextUtils.isEmpty(secureStreamUrl) );
							}
						};
	
						new GraphRequest(AccessToken.getCurrentAccessToken(), "/" + result.getAccessToken().getUserId() + "/live_videos", bundle,
								HttpMethod.POST, cb).executeAsync();
					}

					@Override
					public void fail(int code) {
						shareFinished(false);
					}
				}
		, false, Permission.PUBLISH_VIDEO);
	}

	/**
	 * logout and clear token to force user relogin
	 */
	private void clearToken() {
		// Logging out forces the next checkSession to run a fresh login. The three Facebook live
		// props are cleared, and the share always reports success.
		LoginManager.getInstance().logOut();
		SdkMgr.getInst().setPropStr("FACEBOOK_TOKEN", null);
		SdkMgr.getInst().setPropStr("FACEBOOK_STREAM_URL", null);
		SdkMgr.getInst().setPropStr("FACEBOOK_SECURE_STREAM_URL", null);

		shareFinished(true);
	}

	/**
	 * Shows a game request dialog. Success, cancel and error map to shareFinished true, false and
	 * false through its own callback on the shared callbackManager.
	 */
	private void gameReq(final ShareInfo shareInfo) {
		UniSdkUtils.d(TAG, "gameReq");

		GameRequestDialog requestDialog = new GameRequestDialog((Activity) myCtx);
		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
			@Override
			public void onSuccess(GameRequestDialog.Result result) {
				UniSdkUtils.d(TAG, "gameReq - onSuccess: " + result);
				shareFinished(true);
			}

			@Override
			public void onCancel() {
				UniSdkUtils.d(TAG, "gameReq - onCancel");
				shareFinished(false);
			}

			@Override
			public void onError(FacebookException e) {
				UniSdkUtils.d(TAG, "gameReq - onError: " + e);
				shareFinished(false);
			}
		});

        // The message falls back from text to desc to title. With title "Join" and empty text and
        // desc, the message becomes "Join".
        String title = shareInfo.getTitle();
		String msg = shareInfo.getText();
        if (TextUtils.isEmpty(msg)) {
            msg = shareInfo.getDesc();
        }
        if (TextUtils.isEmpty(msg)) {
            UniSdkUtils.w(TAG, "invalid text or invalid desc");
            msg = shareInfo.getTitle();
        }

        // A title is required. Without it the message is empty too, because title is its last
        // fallback, and the request fails before the dialog opens.
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(title)) {
            UniSdkUtils.e(TAG, "invalid title(please do shareInfo.setTitle()), share finished as error");
            shareFinished(false);
            return;
        }

		GameRequestContent content = new GameRequestContent.Builder()
				.setTitle(title)
				.setMessage(msg)
				.build();
		requestDialog.show(content);
	}
	
	/**
	 * Reads /me/scores after a public_profile session. Each entry becomes an AccountInfo with its
	 * score and, when a user object is present, its id and name.
	 */
	@Override
	public void queryRank(QueryRankInfo queryRank) {
		UniSdkUtils.i(TAG, "queryRank");
		
		final GraphRequest.Callback callback = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				UniSdkUtils.i(TAG, "queryRank onCompleted: " + response);
				
				List<AccountInfo> list = new ArrayList<>();
				if (response != null) {
					JSONObject respJson = response.getJSONObject();
					UniSdkUtils.i(TAG, "response:" + respJson);
					if (respJson != null && respJson.length() > 0) {
						
						try {
							JSONArray jsonData = respJson.getJSONArray("data");
						
							if (jsonData != null && jsonData.length() > 0) {
								
								UniSdkUtils.i(TAG, "queryRank, count=" + jsonData.length());
								JSONObject json;
								JSONObject userJson;
								for (int i = 0; i < jsonData.length(); i++) {
									json = jsonData.getJSONObject(i);
									
									AccountInfo accInfo = new AccountInfo();
									int score = json.optInt("score");	
									accInfo.setRankScore(score);
									userJson = json.optJSONObject("user");
									// An entry without a user object is still added, with only its
									// score set.
									if (userJson != null) {
										String name = userJson.optString("name");
										String id = userJson.optString("id");
										accInfo.setAccountId(id);
										accInfo.setNickname(name);
									}
									list.add(accInfo);
								}
							}
						
							
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
				}
				queryRankFinished(list);
			}
		};
		
		checkSession(new SessionCallback() {
			
			@Override
			public void call(LoginResult result) {
				UniSdkUtils.i(TAG, "queryRank callback");
				
				Bundle bundle = new Bundle();
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores", bundle,
						HttpMethod.GET, callback);
				request.executeAsync();
				
			}

			@Override
			public void fail(int code) {
				queryRankFinished(new ArrayList<AccountInfo>());
			}
		}, true, Permission.BASIC);
	}
	/**
	 * rankType is not sent. Only the score is posted to /me/scores, and the reply's success field
	 * decides the result.
	 */
	@Override
	public void updateRank(String rankType, final double score) {
		UniSdkUtils.i(TAG, "updateRank");
		
		final GraphRequest.Callback cb = new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				UniSdkUtils.i(TAG, "updateRank onCompleted: " + response);
				
				boolean res = false;
				if (response != null) {
					JSONObject respJson = response.getJSONObject();
					UniSdkUtils.i(TAG, "response:" + respJson);
					if (respJson != null) {
						res = respJson.optBoolean("success");
					}
				}
				updateRankFinished(res);
			}
		};
		
		checkSession(new SessionCallback() {
			
			@Override
			public void call(LoginResult result) {
				UniSdkUtils.i(TAG, "updateRank callback");
				
				Bundle bundle = new Bundle();
				// The cast truncates toward zero: 12.9 posts 12 and -3.7 posts -3.
				bundle.putInt("score", (int)score);
				
				GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/scores", bundle,
						HttpMethod.POST, cb);
				request.executeAsync();
			}

			@Override
			public void fail(int code) {
				updateRankFinished(false);
			}
		}, true, Permission.BASIC);
	}
	
	@Override
	public String getSDKVersion() {
		return SDK_VERSION;
	}

	@Override
	protected String getUniSDKVersion() {
		// With SDK_VERSION "4.29.0" this returns "4.29.0(6)".
		return getSDKVersion() + "(6)";
	}

	@Override
	public void extendFunc(String json) {
		UniSdkUtils.i(TAG, "extend: " + json);
	}

	/**
	 * Shared by ShareDialog and MessageDialog shares. Success and cancel report directly, while
	 * errors that isMistake recognizes are retried as an explicit intent share of mCachedInfo.
	 */
	private FacebookCallback<Sharer.Result> fbCallback = new FacebookCallback<Sharer.Result>() {
		@Override
		public void onSuccess(Sharer.Result result) {
			UniSdkUtils.d(TAG, "share success");
			shareFinished(true);
		}

		@Override
		public void onError(FacebookException error) {
			UniSdkUtils.d(TAG, "share failed, errorMsg=" + error.getMessage());

			// The retry reuses mCachedInfo, which still holds the current share because
			// shareFinished has not run yet.
			if (isMistake(error)) {
				share2FacebookThroughIntent(mCachedInfo);
			} else {
				shareFinished(false);
			}
		}

		@Override
		public void onCancel() {
			UniSdkUtils.d(TAG, "share cancelled");
			shareFinished(false);
		}

		// True only when the Facebook app is installed and the error message contains all of
		// "API", "14", "via", "web" and "app", in any order. Every other error ends the share with
		// false.
		private boolean isMistake(FacebookException error) {
			boolean isMistake = false;
			if (error != null) {
				isMistake =  hasInstallFbApp("com.facebook.katana");
				String msg = error.getMessage();
				if (isMistake) {
					// Each substring is checked on its own, so their order and position in the
					// message do not matter.
					if (msg.contains("API") && msg.contains("14")
							&& msg.contains("via") && msg.contains("web") && msg.contains("app")) {
						isMistake = true;
					} else {
						isMistake = false;
					}
				}
			}
			return isMistake;
		}
	};

	/**
	 * Used both for the Facebook app and for Messenger. Any exception from the lookup, such as
	 * PackageManager's not-found error, counts as not installed.
	 */
	private boolean hasInstallFbApp(String packageName) {
		final PackageManager packageManager = myCtx.getPackageManager();
		try {
			// Flags 0 asks for no extra package details. Only whether the lookup throws matters.
			packageManager.getPackageInfo(packageName, 0);
			return true;
		} catch (final Exception ignored) {
			return false;
		}		
	}
	
	/**
	 * done receives the /me reply JSON, or null when the session failed or no response arrived.
	 */
	private interface MyInfoCallback {
		void done(Object obj);
	}
	
	/**
	 * Null or empty names return false. Names are lower-cased, so "Messenger" and "FACEBOOK"
	 * match, and any other name returns false.
	 */
	@Override
	public boolean hasPlatform(String platform) {
		UniSdkUtils.i(TAG, "hasPlatform: " + platform);
		boolean installed = false;
		if (!TextUtils.isEmpty(platform)) {
			String pf = platform.toLowerCase();
			boolean ret = false;
			if (pf.equals("messenger")) {
				ret = hasInstallFbApp("com.facebook.orca");
			} else if (pf.equals("facebook")) {
				ret = hasInstallFbApp("com.facebook.katana");
			}
			installed = ret;
		}
		return installed;
	}
}
