/*
 * Task that creates a payment order on the server from the buyer's session and the item details,
 * handing the MessageResponse to the ServerApiCallback. Every input is captured at construction,
 * and a progress dialog is always attached.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UniversalOrderRequest;
import com.netease.mpay.oversea.task.modules.response.MessageResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

import org.json.JSONObject;

public class OrderTask extends ApiTask {
    String deviceId;
    String userId;
    int payMethod;
    String accessToken;
    String currency;
    String gameOrderId;
    String goodsId;
    String goodsName;
    int goodsCount;
    float price;
    JSONObject gameOrderInfo;

    public OrderTask(Activity activity, String gameId, String deviceId, LoginInfo account, int payMethod,
                     String currency, String gameOrderId, String goodsId, String goodsName, int goodsCount, float price, JSONObject gameOrderInfo,
                     ServerApiCallback callback) {
        // With a null accountId, a recoverable session expiry during ordering logs no user out;
        // only a device expiry clears stored data.
        super(activity, gameId, null, callback);
        setProgress(LoadingDialog.createProgressDialog(activity, false));
        this.deviceId = deviceId;
        // account must be non-null; only its uid and access token are kept, read at this moment.
        this.userId = account.uid;
        this.payMethod = payMethod;
        this.accessToken = account.accessToken;
        this.currency = currency;
        this.gameOrderId = gameOrderId;
        this.goodsId = goodsId;
        this.goodsName = goodsName;
        this.goodsCount = goodsCount;
        this.price = price;
        this.gameOrderInfo = gameOrderInfo;
    }

    /**
     * The context goes unused: the device key loaded by runInBackground is not sent, and the
     * device id comes from the caller.
     */
    protected MessageResponse fetchOrder(TaskContext context) throws ApiCallException {
        ServerApi<MessageResponse> api = new ServerApi<MessageResponse>(mActivity, mGameId);
        return api.fetch(new UniversalOrderRequest(deviceId, userId, accessToken,
                payMethod, currency, gameOrderId, goodsId, goodsName, goodsCount, price, gameOrderInfo));
    }

    @Override
    protected Object fetchData(TaskContext context) throws ApiCallException {
        return fetchOrder(context);
    }
}
