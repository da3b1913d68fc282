/*
 * Callbacks of a login flow: start it, report its scene, report an error with its code, and report
 * success with the token, response and whether the login was a guest.
 */
package com.netease.mpay.oversea.task.handlers.flow;

import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.task.modules.response.LoginResponse;

public interface FlowListener {
    void start();

    BaseApiRequest.Scene getScene();

    void onError(int errorCode, ApiError error);

    void onLoginSuccess(String accessToken, LoginResponse loginResponse, boolean isGuest);
}
