/*
 * Builds the parameters for a login that sends a device id, user id and SDK token to the sdk_token
 * path handed to the base login request. The base class does the sending, and this subclass only
 * supplies the path and the list that getDatas returns.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class SdkTokenLoginRequest extends BaseLoginRequest {

  String deviceId;
  String userId;
  String token;
  LoginType accountType;

  public SdkTokenLoginRequest(String deviceId, String sdkToken, String userId,
                              LoginType accountType) {
    super("/api/users/login/v2/sdk_token");

    this.deviceId = deviceId;
    this.token = sdkToken;
    this.userId = userId;
    this.accountType = accountType;
  }

  @Override
  protected ArrayList<NameValuePair> getDatas(Context context) {

    ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

    nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
    nameValuePairs.add(new BasicNameValuePair("user_id", userId));
    nameValuePairs.add(new BasicNameValuePair("token", token));

    // account_type is added only for a known type, as its integer value written as a string, so an
    // UNKNOWN type leaves the field out entirely.
    if (accountType != LoginType.UNKNOWN) {
      nameValuePairs.add(new BasicNameValuePair("account_type", "" + accountType.getValue()));
    }

    return nameValuePairs;
  }
}
