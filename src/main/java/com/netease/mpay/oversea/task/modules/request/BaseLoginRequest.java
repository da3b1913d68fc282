/*
 * Base for the login endpoints: each subclass posts its own form body to its own path and gets
 * back a LoginResponse built from the reply's user object. fromJsonString uses the same parser, so
 * reply text held outside a request can be turned into a LoginResponse without a network call.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * All login calls use METHOD_POST and share the user-JSON parsing below.
 */
public abstract class BaseLoginRequest extends BaseApiRequest {
    protected BaseLoginRequest(String name) {
        super(FetchUrl.METHOD_POST, name);
    }

    /**
     * Returns null for null or empty text and for any JSON error, after logging the stack trace. A
     * top-level value that is not an object raises ClassCastException, which is not caught here.
     */
    public static LoginResponse fromJsonString(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return parseUserJson((JSONObject) new JSONTokener(content).nextValue());
        } catch (JSONException e) {
            Logging.logStackTrace(e);
            return null;
        }
    }

    /**
     * The user object is required and throws JSONException when missing. Inside it, only a
     * bound_account_types entry that is not an int can throw. Each entry is mapped through
     * LoginType.fromValue, and id, account, login_token and token are null when absent.
     */
    private static LoginResponse parseUserJson(JSONObject result) throws JSONException {
        JSONObject userJson = getJSONObject(result, "user");
        JSONArray boundAccountTypesJson = optJSONArray(userJson, "bound_account_types");
        ArrayList<LoginType> boundAccountTypes = new ArrayList();
        if (boundAccountTypesJson != null) {
            for (int i = 0; i < boundAccountTypesJson.length(); i++) {
                boundAccountTypes.add(LoginType.fromValue(boundAccountTypesJson.getInt(i)));
            }
        }
        JSONObject boundAccountIds = optJSONObject(userJson, "bound_account_ids");
        String boundAccountIdsString = null;
        if (boundAccountIds != null) {
            // bound_account_ids is kept as its serialized JSON text, not as a map.
            boundAccountIdsString = boundAccountIds.toString();
        }
        // confirm_message is read from the top level beside user with the library's optString, so
        // a missing value becomes an empty string, not null like the user fields.
        String confirmMessage = result.optString("confirm_message");
        String idString = optString(userJson, "id");
        String loginName = optString(userJson, "account");
        String loginToken = optString(userJson, "login_token");
        String userToken = optString(userJson, "token");
        return new LoginResponse(idString, loginName, loginToken, userToken, boundAccountIdsString, confirmMessage, boundAccountTypes);
    }

    protected LoginResponse parseUser(Context context, JSONObject rawData) throws JSONException {
        return parseUserJson(rawData);
    }

    protected Object parseContent(Context context, JSONObject content) throws JSONException {
        return parseUser(context, content);
    }
}
