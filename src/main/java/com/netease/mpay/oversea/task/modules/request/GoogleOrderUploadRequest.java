/*
 * Uploads Google orders with a POST to the orders upload endpoint, sending device id, user id,
 * token and the orders text as four fields; the reply type is StringResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

public class GoogleOrderUploadRequest extends BaseApiRequest<StringResponse> {
    String deviceId;
    String userId;
    String token;
    String orders;

    public GoogleOrderUploadRequest(String deviceId, String userId, String token, String orders) {
        super(FetchUrl.METHOD_POST, "/api/orders/upload/google");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.orders = orders;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        // All four fields are added even when null or empty; orders is passed on as given, with no
        // parsing or checking here.
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("user_id", userId));
        data.add(new BasicNameValuePair("token", token));
        data.add(new BasicNameValuePair("orders", orders));
        return data;
    }
}
