package com.netease.g90na;

/**
 * Receives the state updates a vendor hardware-perf service sends.
 */
public interface OnHardwarePerfListener {
    /**
     * Each update arrives as a single string, passed as the service gives it.
     */
    void onHardwarePerfUpdated(String params);
}
