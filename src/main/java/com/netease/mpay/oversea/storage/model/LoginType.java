package com.netease.mpay.oversea.storage.model;

/**
 * Login channels. Declared in priority order: LoginInfo picks the channel with the highest
 * ordinal. Values are the User.LOGIN_TYPE_* constants.
 */
public enum LoginType {
    /**
     * Priority comes from declaration order, not from the value. Inserting a constant changes
     * which channel LoginInfo picks. There is no value 2, so fromValue(2) gives UNKNOWN.
     */
    UNKNOWN(0), GUEST(1), GOOGLE(3), FACEBOOK(4), TWITTER(5), DMM(6), STEAM(7), AMAZON(8), LINE(9), LINE_GAME(10),
    INHERIT(11);

    private final int value;

    LoginType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNKNOWN.
     */
    public static LoginType fromValue(int value) {
        // Linear scan over a small fixed set of values.
        for (LoginType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
