/*
 * Base for server tasks: runInBackground makes sure the device has a stored key, calls the
 * subclass's fetchData and turns any ApiCallException into a failed result. Each run gets its own
 * TaskContext, which shares a ProviderRegistry and a lazily read device record with fetchData. A
 * login-expired error either logs out the user or the whole device, or, when the matching keep
 * flag is set, is reported under code 10001 with stored sessions left alone.
 */
package com.netease.mpay.oversea.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.support.LoginExpiredException;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.DeviceInitRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.tools.Utils;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public abstract class ApiTask<Data> extends BaseApiTask<Data> {
    private enum LogoutAction {
        LOGOUT_USER, LOGOUT_ACCOUNT_NOT_EXIST, LOGOUT_DEVICE
    }

    /**
     * Set through setKeepUserSession and setKeepDeviceSession before execution; they only change
     * what runInBackground does with a login-expired error.
     */
    protected boolean keepUserSession;
    protected boolean keepDeviceSession;
    /**
     * Only read by the user logout path: when it is empty, a recoverable expiry logs nobody out.
     */
    private String accountId;

    private HashMap<Integer, Integer> errorReasons;

    protected ApiTask(Activity activity, String gameId, @Nullable String accountId, ServerApiCallback callback) {
        super(activity, gameId, callback);
        this.accountId = accountId;
    }

    protected void setKeepUserSession() {
        keepUserSession = true;
    }

    protected void setKeepDeviceSession() {
        keepDeviceSession = true;
    }

    public class TaskContext {
        public ProviderRegistry store;
        private ExtendedRecord cachedAccount;

        private final Boolean lock = true;

        protected TaskContext() {
            store = new ProviderRegistry(mActivity, mGameId);
        }

        /**
         * Unlike loadAccount it never registers the device: a missing record or empty key throws
         * the login-expired exception, so callers can rely on a usable key.
         */
        public ExtendedRecord getAccount() throws ApiCallException {
            synchronized (lock) {
                if (cachedAccount == null) {
                    cachedAccount = store.getDeviceProvider().getRecord();
                }
            }
            if (cachedAccount == null || TextUtils.isEmpty(cachedAccount.key)) {
                LoginExpiredException.throwExpired(mActivity);
            }
            return cachedAccount;
        }


        /**
         * A missing record is replaced by an empty one, and an empty key is filled from a
         * DeviceInitRequest and persisted before caching; the class-wide lock serializes this
         * across all tasks.
         */
        public ExtendedRecord loadAccount() throws ApiCallException {
            synchronized (TaskContext.class) {
                if (cachedAccount == null) {
                    ExtendedRecord record = store.getDeviceProvider().getRecord();
                    if (record == null) {
                        record = new ExtendedRecord();
                    }
                    if (TextUtils.isEmpty(record.key)) {
                        ServerApi<StringResponse> serverApi = new ServerApi<StringResponse>(mActivity, mGameId);
                        record.key = serverApi.fetch(new DeviceInitRequest()).result;
                        store.getDeviceProvider().saveRecord(record);
                    }
                    cachedAccount = record;
                }
            }
            return cachedAccount;
        }
    }

    protected abstract Data fetchData(TaskContext context) throws ApiCallException;

    /**
     * LOGOUT_USER clears the stored login only if its uid equals accountId, so an expiry seen by a
     * task for another user leaves the current login alone; LOGOUT_DEVICE wipes device record and
     * login info together.
     */
    private void applyLogoutAction(TaskContext context, LogoutAction action) {
        switch (action) {
            case LOGOUT_ACCOUNT_NOT_EXIST:
                break;
            case LOGOUT_DEVICE:
                context.store.getDeviceProvider().clearRecord();
                context.store.getLoginProvider().clearLoginInfo();
                MpayLoginManager.getInstance().reset();
                break;
            case LOGOUT_USER:
                if (TextUtils.isEmpty(accountId)) {
                    break;
                }

                LoginInfo last = context.store.getLoginProvider().getLoginInfo();
                if (last != null && TextUtils.equals(last.uid, accountId)) {
                    context.store.getLoginProvider().clearLoginInfo();
                    MpayLoginManager.getInstance().reset();
                }
                break;
        }
    }

    @Override
    protected String getFetchUrlErrorReason(int retCode) {
        return mActivity.getString(getFetchUrlErrorReasonId(retCode));
    }

    @Override
    protected Integer getFetchUrlErrorReasonId(int retCode) {
        // Unmapped codes fall back to the generic network message, so every retCode yields a
        // string id once initErrorReason has built the map.
        Integer id = errorReasons.get(retCode);
        if (id != null) {
            return id;
        } else {
            return R.string.netease_mpay_oversea__login_network_err_others;
        }
    }

    @Override
    protected void initErrorReason() {
        // All connection-level codes share the generic message; only the missing-certificate and
        // certificate-date failures get their own strings.
        synchronized (ServerApi.class) {
            if (errorReasons == null) {
                errorReasons = new HashMap<Integer, Integer>();
                errorReasons.put(FetchUrl.ERR_TIMEOUT,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_HTTP_STATUS,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_UNKNOWN_HOST,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_CONNECT,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_BAD_URL,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_NO_PEER_CERTIFICATE,
                        R.string.netease_mpay_oversea__login_network_err_no_perr_certificate);
                errorReasons.put(FetchUrl.ERR_CERTIFICATE_DATE,
                        R.string.netease_mpay_oversea__login_network_err_no_perr_certificate_date_error);
                errorReasons.put(FetchUrl.ERR_SSL,
                        R.string.netease_mpay_oversea__login_network_err_others);
                errorReasons.put(FetchUrl.ERR_IO,
                        R.string.netease_mpay_oversea__login_network_err_others);
            }

        }
    }

    @Override
    protected final Data performInBackground() throws ApiCallException {
        return null;
    }

    @Override
    protected DataStructure.StInfo<Data> runInBackground() {
        DataStructure.StInfo<Data> result;
        // A fresh context never holds a cached record, so loadAccount always runs and the device
        // is registered before fetchData, even for requests that never send the key.
        TaskContext context = new TaskContext();
        try {
            if (context.cachedAccount == null) {
                context.loadAccount();
            }
            Data data = fetchData(context);
            result = new DataStructure.StInfo<Data>().success(data);
        } catch (ApiCallException ex) {
            ApiError error = addLocalErrorMessage(ex.getError());
            boolean userSessionInvalidated = ex instanceof LoginExpiredException
                    && ((LoginExpiredException) ex).isRecoverable();
            boolean deviceSessionInvalidated = ex instanceof LoginExpiredException
                    && ((LoginExpiredException) ex).isExpired();
            // && binds before ||, so this reads (user expiry and keepUserSession) or (device
            // expiry and keepDeviceSession); a device expiry in a task that keeps only the user
            // session falls through to LOGOUT_DEVICE.
            if (userSessionInvalidated && keepUserSession || deviceSessionInvalidated && keepDeviceSession) {
                // report the invalidated session under a dedicated code instead of logging out
                error.code = 10001;
                // Replacing ex means the code check below and ErrorUtils.getErrorCode see the
                // rewritten error.
                ex = new LoginExpiredException(error);
            } else if (userSessionInvalidated) {
                applyLogoutAction(context, LogoutAction.LOGOUT_USER);
            } else if (deviceSessionInvalidated) {
                applyLogoutAction(context, LogoutAction.LOGOUT_DEVICE);
            }
            ApiError effectiveError = ex.getError();
            // On code 10 with a working connection, the stored host data is cleared and the active
            // host reset to the default, so later requests go to the default host; offline, the
            // host choice is kept.
            if (effectiveError.code == 10) {
                if (Utils.Network.isNetworkConnected(mActivity)) {
                    new ProviderRegistry(mActivity, mGameId).getHostProvider().clear();
                    SdkConfig.activeHost = SdkConfig.defaultHost;
                }
            }
            // The failure carries the error from addLocalErrorMessage, while its code is derived
            // from ex, which may be the replaced exception.
            result = new DataStructure.StInfo<Data>().fail(ErrorUtils.getErrorCode(ex), error);
        }
        return result;
    }


}
