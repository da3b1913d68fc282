package com.netease.mpay.oversea.task.net;

/**
 * Network settings; MpayLoginManager overwrites them at every init.
 */
public class NetConsts {
    public static String GET_NETWORK_TIME_URL = "http://api.example/version";
    /**
     * Both timeouts are in milliseconds, the unit URLConnection takes.
     */
    public static int NETWORK_CONNECTION_TIMEOUT = 15000;
    public static int NETWORK_SOCKET_TIMEOUT = 15000;
}
