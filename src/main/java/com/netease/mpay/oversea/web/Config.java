package com.netease.mpay.oversea.web;

/**
 * What a page learns about the SDK through the bridge's sdk_config_template line.
 */
public class Config {
    /**
     * Sent to the page under the keys "landscape", "sdk_version" and "debug".
     */
    public final boolean isLandscape;
    public final String sdkVersion;
    public final boolean debug;

    public Config(boolean isLandscape, String sdkVersion, boolean debug) {
        this.isLandscape = isLandscape;
        this.sdkVersion = sdkVersion;
        this.debug = debug;
    }
}
