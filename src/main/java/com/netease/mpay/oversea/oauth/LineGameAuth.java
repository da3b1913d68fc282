/*
 * Drives the LINE Game core SDK for login, auth-validity checks and uid-matched sync login,
 * turning its asynchronous listener calls into callbacks on the main thread. Each operation first
 * runs init, which creates and initializes the shared SDK instance only once, then queues its
 * callback on the single CallbackHandler and starts the SDK call. LoginListener and
 * SocialGraphListener post messages to that handler, and each message drains every queued callback
 * of its kind, so all waiting callers get the same result. loginWithCallback chains the two steps:
 * a valid auth triggers a login, and an invalid one fails at once.
 */
package com.netease.mpay.oversea.oauth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.linecorp.lgcorelite.LGCoreLiteAPIFactory;
import com.linecorp.lgcorelite.listener.LGCoreLiteListener;
import com.linecorp.lgcorelite.listener.LGCoreLiteSocialGraphListener;
import com.linecorp.lgcorelite.model.LGErrorResponse;
import com.linecorp.lgcorelite.model.LGLoginData;
import com.linecorp.lgcorelite.state.LGInitState;
import com.linecorp.lgcorelite.state.LGLoginState;
import com.netease.mpay.oversea.CheckApiAuthCallback;
import com.netease.mpay.oversea.SyncApiAuthCallback;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;

import jp.line.android.sdk.model.Profile;
import jp.line.android.sdk.model.Users;

public class LineGameAuth {
    /**
     * Set only when init creates the SDK instance. It stays UNKNOWN for objects that find an
     * instance already made.
     */
    private LGInitState initState;
    /**
     * Server mode and environment are passed to the SDK only when its instance is created.
     */
    private final String serverMode = "HIGH";
    private final String environment = "REAL";

    public LineGameAuth() {
        initState = LGInitState.UNKNOWN;
    }



    /**
     * A process-wide singleton on the main looper, so every callback runs on the main thread
     * whatever thread the SDK reports on. It keeps two first-in-first-out queues, one for login
     * callbacks and one for auth-valid callbacks, and a message of one kind empties only its own
     * queue.
     */
    public static class CallbackHandler extends Handler {
        private final ArrayList<AuthCallback> loginCallbacks = new ArrayList();//accessToken 与 "uid"
        private final ArrayList<AuthValidCallback> authCallbacks = new ArrayList<AuthValidCallback>();
        /**
         * Message codes for msg.what. LG_LOGIN_FAILED carries the SDK error code in arg1, and
         * LG_AUTH_VALID carries the validity flag in arg2 as 1 or 0.
         */
        private static final int LG_LOGIN_SUCESS = 100;
        private static final int LG_LOGIN_FAILED = 101;
        private static final int LG_LOGIN_UNKNOWN = 102;
        private static final int LG_LOGIN_RETRY = 103;
        private static final int LG_AUTH_VALID = 104;
        private static CallbackHandler instance;

        private CallbackHandler(){
            super(Looper.getMainLooper());
        }

        /**
         * Creation runs under the class lock, so concurrent first calls share one handler.
         */
        public static CallbackHandler getInstance(){
            synchronized(CallbackHandler.class) {
                if(instance == null) {
                    instance = new CallbackHandler();
                }
            }

            return instance;
        }

        /**
         * Null callbacks are dropped rather than queued, so the drain loops need no null checks.
         */
        public synchronized void addLoginCallback(AuthCallback callBack){
        	if(callBack == null) {
        		return;
        	}

            loginCallbacks.add(callBack);
        }

        public synchronized void addAuthCallback(AuthValidCallback callBack){
        	if(callBack == null) {
        		return;
        	}

            authCallbacks.add(callBack);
        }

        public void clearCallbacks(){
            loginCallbacks.clear();
            authCallbacks.clear();
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what){
                case LG_LOGIN_SUCESS:
                	Logging.log("LOGIN SUCCESS，handle message, callback:" + loginCallbacks.size());
                    try {
                        String mid = "";
                        String at = "";
                        // A null or wrongly typed obj throws here. An exception from a callback
                        // also lands in the catch; that callback has already been removed, and the
                        // remaining ones receive onFailure(-1).
                        LGLoginData loginData = (LGLoginData) msg.obj;
                        mid = loginData.mid();
                        at = loginData.accessToken();

                        while (!loginCallbacks.isEmpty()) {
                            AuthCallback callback = loginCallbacks.remove(0);
                            callback.onSuccess(mid, at);
                        }
                    } catch (Exception e) {
                        while (!loginCallbacks.isEmpty()) {
                            AuthCallback callback = loginCallbacks.remove(0);
                            callback.onFailure(-1);
                        }
                    }

                    break;
                // Only this case passes the SDK's code through; the unknown and retry outcomes
                // collapse to -1.
                case LG_LOGIN_FAILED:
                	Logging.log("LOGIN FAILED，handle message, callback:" + loginCallbacks.size());
                    while (!loginCallbacks.isEmpty()) {
                        AuthCallback callback = loginCallbacks.remove(0);
                        callback.onFailure(msg.arg1);
                    }

                    break;
                case LG_LOGIN_UNKNOWN:
                	Logging.log("LOGIN UNKNOWN，handle message, callback:" + loginCallbacks.size());
                    while (!loginCallbacks.isEmpty()) {
                        AuthCallback callback = loginCallbacks.remove(0);
                        callback.onFailure(-1);
                    }

                    break;
                case LG_LOGIN_RETRY:
                	Logging.log("LOGIN RETRY，handle message, callback:" + loginCallbacks.size());
                    while (!loginCallbacks.isEmpty()) {
                        AuthCallback callback = loginCallbacks.remove(0);
                        callback.onFailure(-1);
                    }

                    break;
                case LG_AUTH_VALID:
                	Logging.log("AUTH VALID，handle message, callback:" + authCallbacks.size());
                    while (!authCallbacks.isEmpty()) {
                        AuthValidCallback callback = authCallbacks.remove(0);
                        // Only the validity flag in arg2 is read; the status code in arg1 and the
                        // message in obj are ignored here.
                        callback.onAuthValid(msg.arg2==1);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the SDK's stored auth only if an instance already exists; it does not create one.
     */
    public void logout(){
        if(LGCoreLiteAPIFactory.getInstance()!=null){
            LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
        }
    }
    /**
     * 初始化
     */
    public void init(final Activity context) {
        // The instance is created and initialized once per process. Later calls, even from other
        // LineGameAuth objects or activities, reuse the first instance and its listener.
        if (LGCoreLiteAPIFactory.getInstance() == null){
            LGCoreLiteAPIFactory.createInstance(context,PlatformChecker.getLineGameAppId(context),
                    serverMode, environment, new LoginListener());
            initState = LGCoreLiteAPIFactory.getInstance().init();
            Logging.log("lgInitState:"+initState.getCode());
        }
    }

    public void checkAuthValid(final Activity context,final CheckApiAuthCallback callback){
        init(context);
        // Queued before isAuthValid starts, so the reply cannot arrive ahead of the callback. A
        // false result also deletes the stored auth. The caller gets 300 when the auth is valid
        // and 303 when it is not.
        CallbackHandler.getInstance().addAuthCallback(new AuthValidCallback() {
            @Override
            public void onAuthValid(boolean ret) {
                if(!ret){
                    LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                }
                int code = ret?300:303;
                if(callback != null) {
                    callback.isAuthValid(code, ret);
                }
            }});
        LGCoreLiteAPIFactory.getInstance().isAuthValid(new SocialGraphListener());
    }

    /**
     * Works in two steps, with the auth-valid reply deciding whether to log in. Only when the auth
     * is valid is a login callback queued and the SDK login started. The outer callback then gets
     * the uid and token, or -1 for an empty token or any SDK failure code.
     */
    public void loginWithCallback(final Activity context,final AuthCallback callback){
        init(context);
        CallbackHandler.getInstance().addAuthCallback(new AuthValidCallback() {
            @Override
            public void onAuthValid(boolean ret) {
                if (ret) {
                    CallbackHandler.getInstance().addLoginCallback(new AuthCallback() {
                        @Override
                        public void onSuccess(String uid, String accessToken) {
                            Logging.log("Line Game:onSuccess, uid:"+uid);
                            if(callback != null) {
                            	if(TextUtils.isEmpty(accessToken)) {
                            		callback.onFailure(-1);
                            	} else {
                            		callback.onSuccess(uid, accessToken);
                            	}
                            }
                        }

                        @Override
                        public void onFailure(int errCode) {
                            Logging.log("Line Game:onFailed:"+errCode);
                            if(callback != null) {
                                callback.onFailure(-1);
                            }
                        }
                    });
                    LGCoreLiteAPIFactory.getInstance().login(context);
                }else{
                    if(callback != null) {
                        callback.onFailure(-1);
                    }
                }
            }});
        LGCoreLiteAPIFactory.getInstance().isAuthValid(new SocialGraphListener());
    }

    /**
     * Logs in directly, without a validity check, and accepts the result only when uid is
     * contained in expectedUid, which is a substring test rather than equality. Example:
     * expectedUid "u42" accepts uid "u42" and also "u4". A non-matching uid deletes the stored
     * auth and fails with 203. An empty uid or any login failure also deletes it and fails with
     * 204.
     */
    public void syncLogin(final Activity context,final String expectedUid,final SyncApiAuthCallback callback){
        init(context);
        CallbackHandler.getInstance().addLoginCallback(new AuthCallback() {
            @Override
            public void onSuccess(String uid, String accessToken) {
                Logging.log("Line Game:onSuccess, uid:"+uid);
                if(callback != null) {
                    if(TextUtils.isEmpty(uid)) {
                        LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                        callback.onFailure(204);
                    } else {
                        if(expectedUid!=null&&expectedUid.contains(uid)){
                            callback.onSuccess(uid, accessToken);
                        }else{
                            LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                            callback.onFailure(203);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int errCode) {
                Logging.log("Line Game:onFailed:"+errCode);
                LGCoreLiteAPIFactory.getInstance().deleteAuthInfo();
                if(callback != null) {
                    callback.onFailure(204);
                }
            }
        });
        LGCoreLiteAPIFactory.getInstance().login(context);
    }

    /**
     * Starts an SDK login without queuing a callback here. The result still goes to any login
     * callbacks that other calls have queued.
     */
    public void login(final Activity context) {
        init(context);
        LGCoreLiteAPIFactory.getInstance().login(context);
    }

    /**
     * Receives the validity flag that SocialGraphListener posts through the handler.
     */
    public interface AuthValidCallback {
        void onAuthValid(boolean result);
    }
    /**
     * Registered once with the SDK instance in init. Every login result, from any caller, passes
     * through it to the handler.
     */
    private static class LoginListener implements LGCoreLiteListener {

        public void onLoginResult(LGLoginState state, LGLoginData loginData,
                                  LGErrorResponse error) {
            Logging.log("Line Game:status:"+state.getCode());
            Message msg = CallbackHandler.getInstance().obtainMessage();
            // Success needs both the SUCCESS state and a non-empty token; anything else is posted
            // as a failure.
            if (state == LGLoginState.SUCCESS && loginData != null) {
                String token = loginData.accessToken();
                Logging.log("Line Game:success");
                if(! TextUtils.isEmpty(token)){
                    msg.obj = loginData;
                    msg.what = CallbackHandler.LG_LOGIN_SUCESS;
                    msg.sendToTarget();
                    return;
                }
            }
            msg.what = CallbackHandler.LG_LOGIN_FAILED;
            // A success without a token carries no error response; it fails with -1.
            msg.arg1 = error != null ? error.code() : -1;
            msg.sendToTarget();
        }

        @Override
        public void onRetryLogin() {
            Message msg = CallbackHandler.getInstance().obtainMessage();
            msg.what= CallbackHandler.LG_LOGIN_RETRY;
            msg.sendToTarget();
        }
    }

    /**
     * Only the auth-validity result is forwarded; the other social-graph results are just logged.
     */
    private static class SocialGraphListener implements LGCoreLiteSocialGraphListener {

        @Override
        public void onGetMyProfileAsyncComplete(int i, String s, Profile profile) {
            Logging.log("Line Game:status:"+i+", statusMessage:"+s);

        }

        @Override
        public void onGetMyFriendsAsyncComplete(int i, String s, Users users) {
            Logging.log("Line Game:status:"+i+", statusMessage:"+s);
        }

        @Override
        public void onGetMyGameFriendsAsyncComplete(int i, String s,
                                                    Users users) {
            Logging.log("Line Game:status:"+i+", statusMessage:"+s);
        }

        @Override
        public void onGetMyNonGameFriendsAsyncComplete(int i, String s,
                                                       Users users) {
        	Logging.log("status:"+i+", statusMessage:"+s);
        }

        @Override
        public void onGetProfilesAsyncComplete(int i, String s, Users users) {
            Logging.log("Line Game:status:"+i+", statusMessage:"+s);

        }

        @Override
        public void onIsAuthValidAsyncComplete(int i, String s, boolean isValid) {
            Logging.log("status:"+i+", statusMessage:"+s+", isValid:"+isValid );
            // Posts the SDK status in arg1, the validity as 1 or 0 in arg2, and the status text in
            // obj.
            Message msg = CallbackHandler.getInstance().obtainMessage();
            msg.what = CallbackHandler.LG_AUTH_VALID;
            msg.arg1 = i;
            msg.arg2 = isValid?1:0;
            msg.obj = s;
            msg.sendToTarget();
        }

        @Override
        public void onSendMessageAsyncComplete(int i, String s) {
            Logging.log("Line Game:status:"+i+", statusMessage:"+s);

        }
    }
}
