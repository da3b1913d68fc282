/*
 * Builds the field list for a login through the v2 Google endpoint. The device id and auth code
 * are always sent. The scene, original user id and bind credentials are sent only when they are
 * present.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GoogleLoginRequest extends BaseLoginRequest {

    String deviceId;
    Scene scene;

    String authCode;
    String bindUserId;
    String bindUserToken;
    String originUserId;

    public GoogleLoginRequest(String deviceId, Scene scene, String authCode, String bindUserId, String bindUserToken, String originUserId) {
        super("/api/users/login/v2/google");
        this.deviceId = deviceId;
        this.scene = scene;

        this.authCode = authCode;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("auth_code", authCode));
        // A null scene, or one whose value is empty, leaves the scene field out entirely.
        String sceneStr = scene != null ? scene.getValue() : null;
        if (!TextUtils.isEmpty(sceneStr)) {
            data.add(new BasicNameValuePair("scene", sceneStr));
        }
        if (!TextUtils.isEmpty(originUserId)) {
            data.add(new BasicNameValuePair("origin_user_id", originUserId));
        }
        // The bind pair is all or nothing: if only one of id and token is set, neither is sent.
        if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
            data.add(new BasicNameValuePair("bind_user_id", bindUserId));
            data.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }
        return data;
    }
}
