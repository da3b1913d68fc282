/*
 * Fetches the user-center entrance list for a user and preloads each entrance icon through
 * ImageLoader. The list is then handed back to the DataTask flow through fetchData.
 */
package com.netease.mpay.oversea.task;

import android.app.Activity;

import com.netease.mpay.oversea.core.util.image.ImageLoader;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ServerApi;
import com.netease.mpay.oversea.task.modules.request.UserCenterConfigRequest;
import com.netease.mpay.oversea.task.modules.response.EntranceListResponse;

public class RoleListTask extends DataTask<EntranceListResponse> {
    private String userId;
    private String accessToken;
    private EntranceListResponse roleList;

    public RoleListTask(Activity activity, String gameId, String userId, String
            accessToken, DataCallback<EntranceListResponse> callback) {
        super(activity, gameId, userId, callback);
        this.userId = userId;
        this.accessToken = accessToken;
    }

    protected EntranceListResponse fetchRoles(TaskContext context) throws ApiCallException {
        // The response is stored in roleList as well as returned, and the request key comes from
        // the account loaded by the task context.
        roleList = (EntranceListResponse) new ServerApi<>(mActivity, mGameId).fetch(new UserCenterConfigRequest(context.loadAccount().key, userId, accessToken));
        // Preloading runs once per entrance, in list order, inside the fetch, so the list is
        // returned only after every preload call has returned; an empty list preloads nothing.
        for (EntranceListResponse.Entrance entrance : roleList.entrances) {
            ImageLoader.preload(mActivity, mGameId, entrance.icon);
        }
        return roleList;
    }

    @Override
    protected EntranceListResponse fetchData(TaskContext context) throws ApiCallException {
        return fetchRoles(context);
    }
}
