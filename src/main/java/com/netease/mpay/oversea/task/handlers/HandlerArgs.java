/*
 * Defines the request objects handed between login, binding and payment handlers. Every request is
 * Serializable through BaseRequest, so it can travel in an Intent. The callbacks a request refers
 * to stay in static maps, and the request keeps only an int key, which is the callback's hashCode.
 * Those keys can therefore be looked up only in the process that registered them. Login callbacks,
 * payment callbacks and alert callbacks each use their own map.
 */
package com.netease.mpay.oversea.task.handlers;

import com.netease.mpay.oversea.MpayLoginCallback;
import com.netease.mpay.oversea.PaymentCallback;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class HandlerArgs implements Serializable {
    // Callbacks stay out of the serialized requests; each request only carries the callback's hash code as a key
    private static HashMap<Integer, MpayLoginCallback> loginCallbacks = new HashMap<>();
    /**
     * Uses the same hashCode keying as the login map, and only PaymentParams uses it.
     */
    private static HashMap<Integer, PaymentCallback> paymentCallbacks = new HashMap<>();

    /**
     * Carries an alert callback rather than a login callback, and hands it out once through
     * takeCallback.
     */
    public static class PendingCallbackRequest extends AccountRequest implements Serializable {
        private final int alertCallbackKey;

        public PendingCallbackRequest(String sessionId, String url, BlockingAlertHandler.AlertCallback callback) {
            super(sessionId, url);
            alertCallbackKey = saveCallback(callback);
        }

        /**
         * A null callback yields -1. A callback whose hashCode matches an entry already stored
         * replaces it, so both requests then resolve to the later callback.
         */
        private int saveCallback(BlockingAlertHandler.AlertCallback callback) {
            int callbackKey = -1;
            if (callback != null) {
                pendingCallbacks.put(callback.hashCode(), callback);
                callbackKey = callback.hashCode();
            }
            return callbackKey;
        }

        private static HashMap<Integer, BlockingAlertHandler.AlertCallback> pendingCallbacks = new HashMap<>();

        /**
         * Removes the entry as it returns it, so a second call on this request, or on another with
         * the same key, returns null.
         */
        BlockingAlertHandler.AlertCallback takeCallback() {
            if (pendingCallbacks != null) {
                return pendingCallbacks.remove(alertCallbackKey);
            }
            return null;
        }
    }

    public static class InheritLoginParams extends AccountRequest implements Serializable {
        public boolean autoLogin = false;

        public InheritLoginParams(String sessionId, String url, boolean autoLogin, MpayLoginCallback callback) {
            // Always uses the INHERIT_LOGIN scene with no title. The url assignment repeats
            // what the super constructor already does.
            super(sessionId, Scene.INHERIT_LOGIN, url, null, callback);
            this.url = url;
            this.autoLogin = autoLogin;
        }
    }

    public static class PaymentParams extends BaseRequest implements Serializable {
        public String orderId;
        private final int callbackKey;

        public PaymentParams(String sessionId, String orderId, PaymentCallback callback) {
            super(sessionId);
            this.orderId = orderId;
            callbackKey = savePaymentCallback(callback);
        }

        private int savePaymentCallback(PaymentCallback callback) {
            int callbackKey = -1;
            if (callback != null) {
                paymentCallbacks.put(callback.hashCode(), callback);
                callbackKey = callback.hashCode();
            }
            return callbackKey;
        }

        /**
         * Reads the callback without removing it, unlike takeCallback, so it can be fetched
         * repeatedly and stays registered afterwards.
         */
        public PaymentCallback getCallback() {
            return paymentCallbacks != null ? paymentCallbacks.get(callbackKey) : null;
        }
    }

    public static class AccountRequest extends CallbackRequest implements Serializable {
        public Scene scene;
        public String url;
        public String title;

        public AccountRequest(String sessionId, Scene scene, String url, String title, MpayLoginCallback callback) {
            super(sessionId, null, callback);
            this.url = url;
            this.title = title;
            this.scene = scene;
        }

        /**
         * Leaves scene null and registers no callback.
         */
        public AccountRequest(String sessionId, String url) {
            super(sessionId, null, null);
            this.url = url;
            this.title = null;
        }
    }

    public static class SilentLoginParams extends CallbackRequest {
        /**
         * Starts true, but the constructor always overwrites it with the passed flag.
         */
        public boolean silent = true;

        public SilentLoginParams(String sessionId, boolean silent, MpayLoginCallback callback) {
            super(sessionId, null, callback);
            this.silent = silent;
        }
    }

    /**
     * Holds a stored account's id, token, login type and supported types; the fields are
     * package-private, so only code in this package reads them.
     */
    public static class AccountRecord extends CallbackRequest {
        final String accountId;
        final String token;
        final LoginType accountLoginType;
        ArrayList<LoginType> supportedTypes;

        public AccountRecord(String sessionId, String accountId, String token, LoginType type, ArrayList<LoginType> supportedTypes, MpayLoginCallback callback) {
            super(sessionId, null, callback);
            this.accountId = accountId;
            this.token = token;
            this.accountLoginType = type;
            this.supportedTypes = supportedTypes;
        }
    }

    public static class BindRequest extends CallbackRequest {
        final String account;
        final String token;

        public BindRequest(String sessionId, String account, String token, MpayLoginCallback callback) {
            // Defaults the scene to BIND_USER; the other constructor lets callers pass a different
            // scene, which is stored as loginType.
            this(sessionId, account, token, Scene.BIND_USER, callback);
        }

        public BindRequest(String sessionId, String account, String token, Scene loginType, MpayLoginCallback callback) {
            super(sessionId, loginType, callback);
            this.account = account;
            this.token = token;
        }
    }

    /**
     * loginType may be null; the AccountRequest constructors pass null, and subclasses keep their
     * own scene in their scene field.
     */
    public static class CallbackRequest extends BaseRequest {
        final Scene loginType;
        private final int callbackKey;

        /**
         * Registers the callback before storing loginType; a null callback is not stored and gets
         * key -1.
         */
        public CallbackRequest(String sessionId, Scene loginType, MpayLoginCallback callback) {
            super(sessionId);
            callbackKey = saveCallback(callback);
            this.loginType = loginType;
        }

        private int saveCallback(MpayLoginCallback callback) {
            int callbackKey = -1;
            if (callback != null) {
                loginCallbacks.put(callback.hashCode(), callback);
                callbackKey = callback.hashCode();
            }
            return callbackKey;
        }

        /**
         * Looks the callback up by key without removing it, so repeated calls return the same
         * callback until one with an equal hashCode replaces it.
         */
        public MpayLoginCallback getCallback() {
            return loginCallbacks != null ? loginCallbacks.get(callbackKey) : null;
        }
    }

    public static class BaseRequest implements Serializable {
        /**
         * Identifies the session that handlers pass when opening storage for this request.
         */
        public final String sessionId;

        BaseRequest(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
