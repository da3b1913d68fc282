package com.netease.mpay.oversea;

/**
 * Result of pay(): 2001 invalid request or failed order, 2003 page closed, 2004 not logged in.
 */
public interface PaymentCallback {
    /**
     * Receives the result code of one pay() call, as listed above.
     */
    void onPaymentFinish(int code);
}
