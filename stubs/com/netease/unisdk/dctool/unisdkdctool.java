// Stand-in for the UniSDK dctool network diagnosis: keeps the document it is given; ntStart
// "uploads" it and answers an id made from it.
package com.netease.unisdk.dctool;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class unisdkdctool {
    static final Map<String, String> document = new LinkedHashMap<String, String>();
    static unisdkdctoolListener listener;
    static boolean logOpen;

    public static void ntInitConfigOfdctool(Context context, unisdkdctoolListener l) {
        listener = l;
    }

    public static void ntResetDocument() {
        document.clear();
    }

    public static void ntSetLogOpen(boolean open) {
        logOpen = open;
    }

    public static void ntSetProp(String key, String value) {
        document.put(key, value);
    }

    public static void ntStart() {
        if (listener != null)
            listener.onUploadID("dctool-" + Integer.toHexString(document.hashCode()));
    }

    public static void ntSetProduct(String v) {
        document.put("Product", v);
    }

    public static void ntSetChannelName(String v) {
        document.put("ChannelName", v);
    }

    public static void ntSetGroupId(String v) {
        document.put("GroupId", v);
    }

    public static void ntSetUserName(String v) {
        document.put("UserName", v);
    }

    public static void ntSetUserId(String v) {
        document.put("UserId", v);
    }

    public static void ntSetServerName(String v) {
        document.put("ServerName", v);
    }

    public static void ntSetServerIP(String v) {
        document.put("ServerIP", v);
    }

    public static void ntSetServerListURL(String v) {
        document.put("ServerListURL", v);
    }

    public static void ntSetPatchListURL(String v) {
        document.put("PatchListURL", v);
    }

    public static void ntSetPatchURL(String v) {
        document.put("PatchURL", v);
    }

    public static void ntSetStartType(String v) {
        document.put("StartType", v);
    }

    public static void ntSetManualURL1(String v) {
        document.put("ManualURL1", v);
    }

    public static void ntSetManualURL2(String v) {
        document.put("ManualURL2", v);
    }

    public static void ntSetManualURL3(String v) {
        document.put("ManualURL3", v);
    }

    public static void ntSetChannelSDKInitial(boolean v) {
        document.put("ChannelSDKInitial", String.valueOf(v));
    }

    public static void ntSetChannelSDKSignIn(boolean v) {
        document.put("ChannelSDKSignIn", String.valueOf(v));
    }

    public static void ntSetChannelSDKPayment(boolean v) {
        document.put("ChannelSDKPayment", String.valueOf(v));
    }

    public static void ntSetServerPort(int v) {
        document.put("ServerPort", String.valueOf(v));
    }

    public static void ntSetScene(int v) {
        document.put("Scene", String.valueOf(v));
    }
}
