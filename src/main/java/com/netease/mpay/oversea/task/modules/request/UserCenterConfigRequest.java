/*
 * Fetches the user-center entrance list with a GET request and turns the reply into an
 * EntranceListResponse. getDatas always sends device_id and adds the session pair only when it is
 * complete, so a caller with no session can still load the config. parseContent passes the reply
 * JSON to parseUserCenterConfig, which keeps each array entry that Entrance.fromJson accepts.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.response.EntranceListResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterConfigRequest extends BaseApiRequest {

  String deviceId;
  String userId;
  String token;

  public UserCenterConfigRequest(String deviceId, String userId, String token) {
    super(FetchUrl.METHOD_GET, "/api/games/user_center/config");

    this.deviceId = deviceId;
    this.userId = userId;
    this.token = token;
  }

  protected EntranceListResponse parseUserCenterConfig(Context context, JSONObject json)
          throws JSONException {

    // getJSONObject throws JSONException when user_center is missing or is not an object, so in
    // that case the whole parse fails instead of giving an empty list.
    JSONObject userCenterJson = json.getJSONObject("user_center");

    JSONArray entrance = null;

    if (null != userCenterJson) {
      entrance = userCenterJson.optJSONArray("entrance");
    }

    EntranceListResponse response = new EntranceListResponse();

    // A missing or non-array entrance field gives an empty response. Entries whose key is blank
    // are dropped, so three items with one blank key give two entrances.
    if (null != entrance) {
      for (int i = 0, len = entrance.length(); i < len; ++i) {
        EntranceListResponse.Entrance e = EntranceListResponse.Entrance.fromJson(entrance.getJSONObject(i));
        if (e != null) {
          response.addEntrance(e);
        }
      }
    }

    return response;
  }

  @Override
  protected ArrayList<NameValuePair> getDatas(Context context) {

    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

    nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));

    // Both values must be non-empty; if only one is present, neither is sent.
    if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {

      nameValuePairs.add(new BasicNameValuePair("user_id", userId));
      nameValuePairs.add(new BasicNameValuePair("token", token));
    }

    return nameValuePairs;
  }

  @Override
  protected Object parseContent(Context context, JSONObject json) throws JSONException {
    return parseUserCenterConfig(context, json);
  }
}
