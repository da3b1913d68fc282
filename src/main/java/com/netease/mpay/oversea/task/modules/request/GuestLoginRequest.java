/*
 * Builds the fields for a guest login: device id and scene always, account only when non-empty.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GuestLoginRequest extends BaseLoginRequest {

    String deviceId;
    String account;
    String scene;

    public GuestLoginRequest(String deviceId, String scene, String account) {
        super("/api/users/login/guest");
        this.deviceId = deviceId;
        this.account = account;
        this.scene = scene;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        // scene here is a plain string and is added even when null or empty, unlike the
        // Scene-typed logins that drop an empty scene.
        data.add(new BasicNameValuePair("scene", scene));
        if (!TextUtils.isEmpty(account)) {
            data.add(new BasicNameValuePair("account", account));
        }
        return data;
    }
}
