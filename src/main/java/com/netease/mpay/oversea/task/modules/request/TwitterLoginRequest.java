/*
 * Builds the fields for a login through the v2 Twitter endpoint. Device id, auth credential and
 * scene are always sent. The original user id and bind credentials are added only when present.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class TwitterLoginRequest extends BaseLoginRequest {

    String deviceId;
    String scene;

    String authCredential;
    String bindUserId;
    String bindUserToken;
    String originUserId;

    public TwitterLoginRequest(String deviceId, String scene, String authCredential, String bindUserId, String bindUserToken, String originUserId) {
        super("/api/users/login/v2/twitter");
        this.deviceId = deviceId;
        this.scene = scene;

        this.authCredential = authCredential;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("auth_credential", authCredential));
        // scene is a plain string here and is sent even when null or empty; only the optional
        // fields below are checked.
        data.add(new BasicNameValuePair("scene", scene));
        if (!TextUtils.isEmpty(originUserId)) {
            data.add(new BasicNameValuePair("origin_user_id", originUserId));
        }
        // Bind id and token are sent together or not at all.
        if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
            data.add(new BasicNameValuePair("bind_user_id", bindUserId));
            data.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }
        return data;
    }
}
