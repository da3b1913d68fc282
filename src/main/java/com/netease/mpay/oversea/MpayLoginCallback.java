/*
 * Declares the callback through which login, bind and user-center flows report a User, a logout,
 * or a failure code such as the constants below, with a message.
 */
package com.netease.mpay.oversea;

public interface MpayLoginCallback {
    /**
     * 用户成功登录
     */
    void onLoginSuccess(User user);

    /**
     * The bind adapter in MpayOverseaApi reports a null user here as CLOSE_USER_CENTER.
     */
    void onDialogFinish(User user);

    /**
     * 用户中心关闭回调
     */
    int CLOSE_USER_CENTER = 1004;

    /**
     * 登录失败回调
     */
    int ERR_LOGIN_FAILED = 1002;

    /**
     * 绑定失败回调
     */
    int ERR_BIND_FAILED = 1003;

    /**
     * 网络异常
     */
    int ERR_NETWORK = 1001;

    /**
     * 未知错误
     */
    int ERR_UNKNOWN = 1005;

    /**
     * 需要登录
     */
    int ERR_REQUIRE_LOGIN = 1006;

     /**
     * 用户退出当前帐号
     */
    void onUserLogout();

    void onFailure(int errorCode, String message);
}
