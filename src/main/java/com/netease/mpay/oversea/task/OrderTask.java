package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UniversalOrderRequest;
import com.netease.mpay.oversea.task.modules.response.MessageResponse;
import com.netease.mpay.oversea.widget.LoadingDialog;

import org.json.JSONObject;

/**
 * Task that places an order through the universal order request and reports a MessageResponse.
 */
public class OrderTask extends ApiTask {
    String uid;
    String accountId3;
    int channelType;
    String accessToken;
    String deviceId;
    String sign;
    String sessionId;
    String clientId;
    int flag;
    float amount;
    JSONObject extras;

    public OrderTask(Activity activity, String gameId, String uid, LoginInfo account, int channelType,
                     String deviceId, String sign, String sessionId, String clientId, int flag, float amount, JSONObject extras,
                     ServerApiCallback callback) {
        super(activity, gameId, null, callback);
        // Every order shows a non-cancelable progress dialog; there is no quiet mode here.
        setProgress(LoadingDialog.createProgressDialog(activity, false));
        this.uid = uid;
        // Only the account's uid and access token are copied, so a null account throws here rather
        // than at request time.
        this.accountId3 = account.uid;
        this.channelType = channelType;
        this.accessToken = account.accessToken;
        this.deviceId = deviceId;
        this.sign = sign;
        this.sessionId = sessionId;
        this.clientId = clientId;
        this.flag = flag;
        this.amount = amount;
        this.extras = extras;
    }

    protected MessageResponse fetchOrder(TaskContext context) throws ApiCallException {
        ServerApi<MessageResponse> api = new ServerApi<MessageResponse>(mActivity, mGameId);
        return api.fetch(new UniversalOrderRequest(uid, accountId3, accessToken,
                channelType, deviceId, sign, sessionId, clientId, flag, amount, extras));
    }

    @Override
    protected Object fetchData(TaskContext context) throws ApiCallException {
        return fetchOrder(context);
    }
}
