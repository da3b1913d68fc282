/*
 * Holds the account data passed to login and bind callbacks: uid, token, device id, the bound
 * login types and the current login type, using the LOGIN_TYPE constants 0 to 10.
 */
package com.netease.mpay.oversea;

public class User {
    /**
     * 未知类型
     */
    public static final int LOGIN_TYPE_UNKNOWN = 0;
    /**
     * 游客登录
     */
    public static final int LOGIN_TYPE_GUEST = 1;
    /**
     * GameCenter登陆
     */
    public static final int LOGIN_TYPE_GAMECENTER = 2;
    /**
     * Google登陆
     */
    public static final int LOGIN_TYPE_GOOGLE = 3;
    /**
     * Facebook登陆
     */
    public static final int LOGIN_TYPE_FACEBOOK = 4;
    /**
     * Twitter登陆
     */
    public static final int LOGIN_TYPE_TWITTER = 5;
    /**
     * DMM登陆
     */
    public static final int LOGIN_TYPE_DMM = 6;
    /**
     * Steam登陆
     */
    public static final int LOGIN_TYPE_STEAM = 7;
    /**
     * Amazon登陆
     */
    public static final int LOGIN_TYPE_AMAZON = 8;
    /**
     * Line登陆
     */
    public static final int LOGIN_TYPE_LINE = 9;
    /**
     * Linegame登陆
     */
    public static final int LOGIN_TYPE_LINE_GAME = 10;
    /**
     * 用戶ID
     */
    public String uid;
    /**
     * 登录票据
     */
    public String token;

    public String deviceId;

    /**
     * 当前用户绑定的账号列表
     */
    public int[] boundTypes;
    /**
     * 登录类型
     */
    public int loginType = LOGIN_TYPE_UNKNOWN;

    /**
     * Assigns every field as given, replacing the LOGIN_TYPE_UNKNOWN default; boundTypes keeps a
     * reference to the caller's array, so later changes to that array show through.
     */
    public User(String uid, String token, int loginType, String deviceId, int[] boundTypes) {
        this.uid = uid;
        this.token = token;
        this.deviceId = deviceId;
        this.boundTypes = boundTypes;
        this.loginType = loginType;
    }
}
