/*
 * Creates a universal order with a POST and returns the redirect URL from the reply. The
 * constructor keeps the user, payment and goods details, and getDatas sends them all as text
 * fields. parseContent hands the reply to parseRedirectUrl, which wraps the redirect_url value in
 * a MessageResponse.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.task.modules.response.MessageResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UniversalOrderRequest extends BaseApiRequest {
    String deviceId;
    String userId;
    int payMethod;
    String token;

    String currency;
    String gameOrderId;
    String goodsId;
    String goodsName;
    int goodsCount;
    float price;
    JSONObject gameOrderInfo;

    public UniversalOrderRequest(String deviceId, String userId, String token, int payMethod, String currency, String gameOrderId, String goodsId, String goodsName, int goodsCount, float price, JSONObject gameOrderInfo) {
        super(FetchUrl.METHOD_POST, "/api/orders/universal/create");
        this.deviceId = deviceId;
        this.userId = userId;
        this.payMethod = payMethod;
        this.token = token;

        this.currency = currency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.gameOrderInfo = gameOrderInfo;
    }

    protected MessageResponse parseRedirectUrl(Context context, JSONObject jo) throws JSONException{
        return new MessageResponse(getString(jo, "redirect_url"));
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("token", token));
        data.add(new BasicNameValuePair("user_id", userId));
        // Integers go out as decimal text: payMethod 2 gives "2", and goodsCount 3 gives "3".
        data.add(new BasicNameValuePair("pay_method", payMethod + ""));

        data.add(new BasicNameValuePair("currency", currency));
        data.add(new BasicNameValuePair("goods_id", goodsId));
        data.add(new BasicNameValuePair("goods_name", goodsName));
        data.add(new BasicNameValuePair("goods_count", goodsCount + ""));
        // Price text follows Float.toString: 4.99f gives "4.99" and 12f gives "12.0". Values of
        // ten million or more switch to exponent form, so 1.0E7f gives "1.0E7".
        data.add(new BasicNameValuePair("price", price + ""));
        data.add(new BasicNameValuePair("game_order_id", gameOrderId));
        // game_order_info is sent as the object's JSON text and left out when null; the string
        // fields above are added even when null.
        if (null != gameOrderInfo) {
            data.add(new BasicNameValuePair("game_order_info", gameOrderInfo.toString()));
        }
        return data;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jo) throws JSONException {
        return parseRedirectUrl(context, jo);
    }
}
