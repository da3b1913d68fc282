/*
 * Builds the form body for a Facebook login, posted to the Facebook login path. The account and
 * access token are always sent, even when null. The reply is parsed into a LoginResponse by
 * BaseLoginRequest, and the optional fields are added only when they carry a value.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class FacebookLoginRequest extends BaseLoginRequest {
    String accessToken;
    String account;
    String bindUserId;
    String bindUserToken;
    String deviceId;
    String originUserId;
    Scene scene;

    public FacebookLoginRequest(String deviceId, String account, String accessToken, String bindUserId, String bindUserToken, Scene scene, String originUserId) {
        super("/api/users/login/v2/facebook");
        this.deviceId = deviceId;
        this.account = account;
        this.accessToken = accessToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
    }

    protected ArrayList<NameValuePair> getDatas(Context context) {
        String sceneString = null;
        ArrayList<NameValuePair> datas = new ArrayList();
        datas.add(new BasicNameValuePair("device_id", this.deviceId));
        datas.add(new BasicNameValuePair("account", this.account));
        datas.add(new BasicNameValuePair("access_token", this.accessToken));
        // The bind fields go out only as a pair: if either the id or the token is null or empty,
        // neither is sent.
        if (!(TextUtils.isEmpty(this.bindUserId) || TextUtils.isEmpty(this.bindUserToken))) {
            datas.add(new BasicNameValuePair("bind_user_id", this.bindUserId));
            datas.add(new BasicNameValuePair("bind_user_token", this.bindUserToken));
        }
        // A null scene and scenes without a wire value, such as DYNAMIC_WEB, both leave
        // sceneString null, so no scene parameter is sent.
        if (this.scene != null) {
            sceneString = this.scene.getValue();
        }
        if (!TextUtils.isEmpty(sceneString)) {
            datas.add(new BasicNameValuePair("scene", sceneString));
        }
        if (!TextUtils.isEmpty(this.originUserId)) {
            datas.add(new BasicNameValuePair("origin_user_id", this.originUserId));
        }
        return datas;
    }
}
