/*
 * Logs in as a guest account and saves the result as a GUEST login record, then puts that record's
 * channel on the response as its accountType.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest.Scene;
import com.netease.mpay.oversea.task.modules.request.GuestLoginRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public class GuestLoginTask extends AccountTask {

    private String account;
    private Scene scene;

    public GuestLoginTask(Activity activity, String gameId, String account, Scene scene, boolean hasCache, TaskCallback listener) {
        super(activity, gameId, null, false, hasCache, listener);
        this.account = account;
        this.scene = scene;
    }

    public GuestLoginTask(Activity activity, String gameId, String account, boolean hasCache, TaskCallback listener) {
        // Convenience form that always uses Scene.LOGIN.
        this(activity, gameId, account, Scene.LOGIN, hasCache, listener);
    }

    @Override
    protected LoginResponse fetchAccount(RequestContext ctx) throws ApiCallException {
        // The scene is sent as its lowercased enum name; for example, Scene.LOGIN becomes "login".
        LoginResponse lr = (LoginResponse) new ServerApi<>(mActivity, mGameId)
                .fetch(new GuestLoginRequest(ctx.config.key, scene.name().toLowerCase(), account));
        // Unlike the other auth tasks, this record is built without reading or linking a previous
        // record and without a request type.
        LoginInfo newInfo = new LoginInfo.Builder(lr.userId, lr.avatarUrl, lr.accountName, lr.token, LoginType.GUEST, lr.gameId, lr.accountTypes)
                .build();
        ctx.store.getLoginProvider().saveLoginInfo(newInfo);
        lr.accountType = newInfo.channel;
        return lr;
    }
}
