package com.netease.ntunisdk.base.utils;

public interface HTTPCallback {
    /** Answers whether the request should be sent again. */
    boolean processResult(String response, String transParam);
}
