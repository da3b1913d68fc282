/*
 * Receives a call's outcome: its data, or a code and an ApiError.
 */
package com.netease.mpay.oversea.task;

import com.netease.mpay.oversea.task.modules.ApiError;

public interface ServerApiCallback<T> {
    void onSuccess(T data);

    void onFailure(int code, ApiError error);
}
