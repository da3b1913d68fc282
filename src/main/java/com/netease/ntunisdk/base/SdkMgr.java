package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;

import com.netease.download.Downloader;
import com.netease.ntunisdk.base.deeplink.DeepLinkParser;
import com.netease.ntunisdk.base.utils.FileUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Creates the channels of the build: the main channel and the sub-channels that are packed,
 * each by its class name, so an absent channel is only logged.
 */
public final class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    private static final String MAIN_CHANNEL = "NeteaseGlobal";
    private static final String[] SUB_CHANNELS = {"Facebook", "NGAdvert", "NGShareCompat"};
    // The sub-channels the main channel looks up among the login channels.
    private static final List<String> LOGIN_CHANNELS = Arrays.asList("facebook_sdk", "twitter", "line", "google");
    // The game's settings (APPID, JF_GAMEID, LANGUAGE_CODE, ...), given to the main channel before its init.
    private static final String CONFIG_ASSET = "unisdk_config.json";

    private static SdkBase inst;
    private static Downloader dlInst;

    private SdkMgr() {
    }

    /**
     * Order matters: the main channel is created and its config loaded first, then sub-channels
     * are registered into its maps, and the launch link is read last.
     */
    public static void init(Context ctx) {
        inst = create(MAIN_CHANNEL, ctx);
        if (inst != null) {
            loadConfig(ctx);
        }
        for (String name : SUB_CHANNELS) {
            SdkBase sub = create(name, ctx);
            if (sub == null) {
                continue;
            }
            // Registered by channel name, so a later sub-channel reporting the same name replaces
            // an earlier one in that map.
            if (LOGIN_CHANNELS.contains(sub.getChannel())) {
                inst.loginSdkInstMap.put(sub.getChannel(), sub);
            } else {
                inst.sdkInstMap.put(sub.getChannel(), sub);
            }
        }
        // The link that started the game's activity, if any; later ones come through handleOnNewIntent.
        if (ctx instanceof Activity) {
            DeepLinkParser.parse(((Activity) ctx).getIntent());
        }
    }

    /**
     * Each top-level key becomes a string property; a missing or empty asset leaves the properties
     * as they were, and a JSONException is only logged.
     */
    private static void loadConfig(Context ctx) {
        String text = FileUtil.readAssetsFileAsString(ctx, CONFIG_ASSET);
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            JSONObject config = new JSONObject(text);
            for (Iterator<String> it = config.keys(); it.hasNext(); ) {
                String key = it.next();
                inst.setPropStr(key, config.getString(key));
            }
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, CONFIG_ASSET + ": " + e);
        }
    }

    private static SdkBase create(String name, Context ctx) {
        try {
            // For example, "Facebook" loads com.netease.ntunisdk.SdkFacebook, which needs a public
            // constructor taking a Context.
            Class<?> clz = Class.forName("com.netease.ntunisdk.Sdk" + name);
            return (SdkBase) clz.getConstructor(Context.class).newInstance(ctx);
        } catch (ClassNotFoundException e) {
            // An unpacked channel is expected, so it is logged at info; any other failure is
            // logged as an error, and both return null.
            UniSdkUtils.i(TAG, "Sdk" + name + " not packed");
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "Sdk" + name + " create failed: " + e);
        }
        return null;
    }

    public static SdkBase getInst() {
        return inst;
    }

    public static Downloader getDLInst() {
        // Created on the first call and reused after that.
        if (dlInst == null) {
            dlInst = new Downloader();
        }
        return dlInst;
    }
}
