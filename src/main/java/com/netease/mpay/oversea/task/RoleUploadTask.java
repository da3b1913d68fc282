/*
 * Uploads a game role's attributes for an account, but skips the network call when the role
 * provider reports this exact role map as already uploaded. fetchData runs uploadRole, which
 * validates the map and then either answers from the local record or calls the server and marks
 * the map uploaded. The message field starts as a warning string, and each path replaces it.
 * onPostPerform hands the message to the RoleUploadCallback together with the response or the
 * error. The task is quiet and keeps both user and device sessions.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.RolesRequest;
import com.netease.mpay.oversea.task.modules.response.MapResponse;

import java.util.HashMap;
import java.util.Map;

public class RoleUploadTask extends ApiTask<MapResponse> {

    /**
     * Both methods receive the message chosen during upload, so the caller can show which path was
     * taken.
     */
    public interface RoleUploadCallback {
        void onUploadSucceeded(MapResponse response, String message);

        void onUploadFailed(int errorCode, String message, String title);
    }

    private HashMap<String, String> roleInfo;
    private RoleUploadCallback callback;
    private String message;
    private LoginInfo roleAccount;

    public RoleUploadTask(final Activity activity, final String gameId, final LoginInfo roleAccount,
                          final Map<String, String> roleInfo,
                          final RoleUploadCallback callback) {
        // uploadRole later reads roleAccount.uid and accessToken, so a non-null account is needed
        // by the time the task runs.
        super(activity, gameId, roleAccount != null ? roleAccount.uid : null, null);
        // Copies the caller's map, so later changes by the caller do not alter what is checked,
        // uploaded or recorded.
        this.roleInfo = roleInfo != null ? new HashMap<String, String>(roleInfo) : null;
        this.callback = callback;
        this.roleAccount = roleAccount;

        // Stays the message if validation fails before either branch below replaces it.
        message = mActivity.getString(R.string.netease_mpay_oversea__warnning);

        super.setQuiet();
        super.setKeepUserSession();
        super.setKeepDeviceSession();
    }

    protected MapResponse uploadRole(TaskContext context) throws ApiCallException {
        MapResponse response = null;

        // A null map, or a role_id that is missing or empty, fails with a localized ApiError
        // before any storage or network access.
        if (roleInfo == null) {
            throw new ApiCallException(new ApiError(mActivity.getString(R.string.netease_mpay_oversea__role_info_empty)));
        }

        String roleId = roleInfo.get("role_id");
        if (TextUtils.isEmpty(roleId)) {
            throw new ApiCallException(new ApiError(mActivity.getString(R.string.netease_mpay_oversea__role_id_empty)));
        }

        // Cached path: the response is built from the local map itself and no request is sent.
        if (context.store.getRoleProvider().isUploaded(roleAccount.uid, roleInfo)) {
            message = mActivity.getString(R.string.netease_mpay_oversea__role_upload);
            response = new MapResponse(roleInfo);

        } else {
            try {
                response = new ServerApi<MapResponse>(mActivity, mGameId).fetch(new RolesRequest(context.getAccount().key,
                        roleAccount.uid, roleAccount.accessToken, roleId, roleInfo));
                // The map is marked uploaded only after fetch returns, so a failed call leaves the
                // role eligible for a later upload.
                context.store.getRoleProvider().setUploaded(roleAccount.uid, roleInfo);
                message = mActivity.getString(R.string.netease_mpay_oversea__role_uploaded);

            } catch (ApiCallException ex) {
                // Throws a new exception carrying the same ApiError.
                throw new ApiCallException(ex.getError());
            }
        }

        return response;
    }

    @Override
    protected MapResponse fetchData(final TaskContext context) throws ApiCallException {
        return uploadRole(context);
    }

    @Override
    protected void onPostPerform(final DataStructure.StInfo result, final ServerApiCallback callback) {
        // The result is routed to RoleUploadCallback. Each branch checks it for null, so a task
        // built with a null callback finishes silently.
        super.onPostPerform(result, new ServerApiCallback() {

            public void handleResponse(final MapResponse response) {
                if (RoleUploadTask.this.callback != null) {
                    RoleUploadTask.this.callback.onUploadSucceeded(response, message);
                }
            }

            @Override
            public void onFailure(final int code, final ApiError error) {
                if (RoleUploadTask.this.callback != null) {
                    // The third argument is the current message field, not text taken from the
                    // error.
                    RoleUploadTask.this.callback.onUploadFailed(code, error.reason, message);
                }
            }

            @Override
            public void onSuccess(final Object response) {
                // The generic result is cast to MapResponse before it reaches the success
                // callback.
                handleResponse((MapResponse) response);
            }
        });
    }
}
