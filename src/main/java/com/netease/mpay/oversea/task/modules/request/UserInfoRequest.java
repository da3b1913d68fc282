/*
 * Requests the signed-in user's info with a GET that carries device_id, user_id and token, and
 * turns the reply into a BoundAccountsResponse. parseContent hands the JSON to parseBoundAccounts.
 * That method walks user.bound_accounts, whose keys are login-type values written as decimal
 * strings, and records a nickname for each key. Alongside the map it builds one JSON text that
 * collects every key's ids array.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoRequest extends BaseApiRequest {

  String deviceId;
  String userId;
  String token;

  public UserInfoRequest(String deviceId, String userId, String token) {
    super(FetchUrl.METHOD_GET, "/api/games/user/info");

    this.deviceId = deviceId;
    this.userId = userId;
    this.token = token;
  }

  protected BoundAccountsResponse parseBoundAccounts(Context context, JSONObject json)
          throws JSONException {

    JSONObject userJson = json.optJSONObject("user");

    JSONObject boundAccounts = null;

    if (null != userJson) {
      boundAccounts = userJson.optJSONObject("bound_accounts");
    }

    // realIds grows across the loop, and its full text is passed on each put. The response keeps
    // only the last string it is given, so it ends up holding the ids of every key. For example,
    // keys "1" with ids ["a"] and "2" with ids ["b"] leave accountsJson as {"1":["a"],"2":["b"]}.
    JSONObject realIds = new JSONObject();

    BoundAccountsResponse response = new BoundAccountsResponse();

    if (null != boundAccounts) {

      Iterator<String> i = boundAccounts.keys();

      while (i.hasNext()) {

        String k = i.next();

        JSONObject v = boundAccounts.optJSONObject(k);

        String nickname = null;
        if (null != v) {
          // optString returns "" when nickname is absent, so such an account gets an empty name
          // rather than null. The name is null only when the value is not an object.
          nickname = v.optString("nickname");
        }

        // A non-object value under a key has no nickname and no ids.
        JSONArray ids = null != v ? v.optJSONArray("ids") : null;

        if (ids != null) {
          realIds.put(k, ids);
        }

        // Every key gets an entry, even one with no ids. Integer.valueOf throws
        // NumberFormatException for a key that is not a decimal integer, and that exception is not
        // a JSONException.
        response.putBoundAccount(LoginType.fromValue(Integer.valueOf(k)), realIds.toString(),
                new BoundAccountsResponse.BoundAccount(nickname));
      }
    }

    return response;
  }

  @Override
  protected ArrayList<NameValuePair> getDatas(Context context) {

    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

    nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
    nameValuePairs.add(new BasicNameValuePair("user_id", userId));
    nameValuePairs.add(new BasicNameValuePair("token", token));

    return nameValuePairs;
  }

  @Override
  protected Object parseContent(Context context, JSONObject json) throws JSONException {
    return parseBoundAccounts(context, json);
  }
}
