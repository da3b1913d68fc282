/*
 * Builds a LINE login request whose endpoint depends on the login type. LINE_GAME goes to the
 * line_v1 path, and every other type, null included, goes to the line path. The device id and
 * access token are always sent. Bind credentials, scene and original user id are added only when
 * present.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class LineLoginRequest extends BaseLoginRequest {

    String deviceId;
    String accessToken;
    String bindUserId;
    String bindUserToken;

    Scene scene;
    String originUserId;

    public LineLoginRequest(String deviceId, String accessToken, String bindUserId, String bindUserToken, LoginType loginType, Scene scene, String originUserId) {
        // The login type only chooses the path; it is neither kept nor sent as a field.
        super(LoginType.LINE_GAME == loginType ? "/api/users/login/v2/line_v1" : "/api/users/login/v2/line");
        this.deviceId = deviceId;
        this.accessToken = accessToken;
        this.bindUserId = bindUserId;
        this.bindUserToken = bindUserToken;
        this.scene = scene;
        this.originUserId = originUserId;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("access_token", accessToken));
        // Both bind id and token must be non-empty for either to be sent.
        if (!TextUtils.isEmpty(bindUserId) && !TextUtils.isEmpty(bindUserToken)) {
            data.add(new BasicNameValuePair("bind_user_id", bindUserId));
            data.add(new BasicNameValuePair("bind_user_token", bindUserToken));
        }
        // A null scene or an empty scene value leaves the scene field out.
        String sceneStr = scene != null ? scene.getValue() : null;
        if (!TextUtils.isEmpty(sceneStr)) {
            data.add(new BasicNameValuePair("scene", sceneStr));
        }
        if (!TextUtils.isEmpty(originUserId)) {
            data.add(new BasicNameValuePair("origin_user_id", originUserId));
        }
        return data;
    }
}
