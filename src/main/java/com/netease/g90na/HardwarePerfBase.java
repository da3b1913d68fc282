package com.netease.g90na;

/**
 * Common contract that each device-maker hardware-performance backend implements for
 * HardwarePerfMgr.
 */
public interface HardwarePerfBase {
    void initialize();

    boolean isInitialized();

    void dispose();

    String getName();

    String getVersion();

    void updateGameInfo(String gameInfo);

    void applyHardwareResource(String resource);

    void setHardwarePerfListener(OnHardwarePerfListener listener);
}
