/*
 * Asks the server, with a POST to the unbind endpoint, to unbind one account type from a user, and
 * returns the bound-account state from the reply. getDatas sends device id, token, user id and the
 * type number. parseContent hands the reply to parseUnbindResult, which reads the user object into
 * an AccountInfoResponse holding the account name, the bound id map as JSON text, and the bound
 * login types.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.response.AccountInfoResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnbindRequest extends BaseApiRequest {

    private String deviceId;
    private String token;
    private String userId;
    private int type;

    public UnbindRequest(String deviceId, final String userId, final String token, final int type) {
        super(FetchUrl.METHOD_POST, "/api/users/unbind");

        this.userId = userId;
        this.token = token;
        this.type = type;
        this.deviceId = deviceId;
    }

    /**
     * Every entry of bound_account_types must be an int, because getInt throws JSONException
     * otherwise. Each entry is mapped through LoginType.fromValue in array order, and a null array
     * leaves the list empty. The bound_account_ids object is kept as its JSON text, or null when
     * absent.
     */
    protected AccountInfoResponse parseUnbindResult(Context context, JSONObject jo) throws JSONException {
        JSONObject user = getJSONObject(jo, "user");
        JSONArray accountTypes = optJSONArray(user, "bound_account_types");
        ArrayList<LoginType> types = new ArrayList<>();
        if (null != accountTypes) {
            for (int i = 0; i < accountTypes.length(); ++i) {
                types.add(LoginType.fromValue(accountTypes.getInt(i)));
            }
        }

        JSONObject accountIdsMap = optJSONObject(user, "bound_account_ids");
        String qaTag = accountIdsMap != null ? accountIdsMap.toString() : null;
        AccountInfoResponse response = new AccountInfoResponse(optString(user, "account"), qaTag, types);
        return response;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", this.deviceId));
        data.add(new BasicNameValuePair("token", this.token));
        data.add(new BasicNameValuePair("user_id", this.userId));
        // The type number is sent as decimal text, so 3 becomes "3".
        data.add(new BasicNameValuePair("type", this.type + ""));
        return data;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jo) throws JSONException {
        return parseUnbindResult(context, jo);
    }
}
