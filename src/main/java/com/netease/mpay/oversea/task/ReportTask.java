/*
 * Queues purchase receipts and uploads every pending one to the server as a single JSON array.
 * submit adds the new receipt to the ReceiptProvider, loads the whole pending list and starts the
 * task only when that list is non-empty; uploadLogs sends it, and a failed upload writes the list
 * back. The task runs quietly and keeps both sessions on login expiry, so a report never logs
 * anyone out.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.ReceiptProvider;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.GoogleOrderUploadRequest;
import com.netease.mpay.oversea.task.modules.response.StringResponse;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class ReportTask extends ApiTask {
    private HashMap<String, String> params;
    private ReceiptProvider storage;
    private LoginInfo account;
    private ArrayList<CachedItem> items;

    public ReportTask(Activity activity, String gameId, LoginInfo account, String game_order_no, HashMap<String, String> params) {
        super(activity, gameId, account != null ? account.uid : null, null);
        // The receipt is dropped when either the params or the order number are missing; otherwise
        // the caller's own map is changed to carry the order number under "uid".
        this.params = params == null || TextUtils.isEmpty(game_order_no) ? null : params;
        if (null != this.params) {
            this.params.put("uid", game_order_no);
        }
        this.storage = new ProviderRegistry(mActivity, mGameId).getReceiptProvider();
        this.account = account;
        super.setQuiet();
        super.setKeepUserSession();
        super.setKeepDeviceSession();
    }

    protected StringResponse uploadLogs(TaskContext context) throws ApiCallException {
        StringBuilder builder = new StringBuilder();
        JSONArray jsonArray = new JSONArray();
        // Items whose toJson throws contribute no object; the rest keep their list positions.
        for(int i = 0; i< items.size(); i++) {
            try {
                jsonArray.put(i, items.get(i).toJson());
            } catch(JSONException e) {
            }
        }

        builder.append(jsonArray.toString());
        ServerApi<StringResponse> api = new ServerApi<StringResponse>(mActivity, mGameId);
        // Needs a stored device key, since getAccount throws login-expired otherwise, and a
        // non-null account.
        return api.fetch(new GoogleOrderUploadRequest(context.getAccount().key, account.uid, account.accessToken, builder.toString()));
    }

    @Override
    protected Object fetchData(TaskContext context) throws ApiCallException {
        return uploadLogs(context);
    }

    public Boolean submit() {
        // Returns only whether the new receipt was queued, false when there was none; the upload
        // outcome is not reflected.
        boolean logWriteOk = false;
        if (null != this.params) {
            logWriteOk = this.storage.addPending(this.params);
        }
        items = this.storage.loadPending();
        if (!items.isEmpty()) {
            execute();
        }
        return logWriteOk;
    }

    @Override
    protected void onPostPerform(DataStructure.StInfo info, ServerApiCallback callback) {
        // The passed callback is not used; this adapter exists so a failed upload re-queues the
        // items.
        super.onPostPerform(info, new ServerApiCallback<StringResponse>() {
            @Override
            public void onSuccess(StringResponse resp) {
                onResponse(resp);
            }

            public void onResponse(StringResponse resp) {
                // loadPending took the uploaded receipts out of the store; nothing is written back.
            }

            @Override
            public void onFailure(int code, ApiError error) {
                // A failed upload puts the pending list back, to be sent again.
                storage.savePending(items);
            }
        });
    }
}
