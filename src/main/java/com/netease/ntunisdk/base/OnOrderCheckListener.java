/*
 * Receives a checked order; SdkBase.checkOrderDone forwards it when set.
 */
package com.netease.ntunisdk.base;

public interface OnOrderCheckListener {
    void orderCheckDone(OrderInfo order);

    void orderConsumeDone(OrderInfo order);
}
