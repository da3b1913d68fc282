package com.netease.mpay.oversea.web;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native side of the bundled JS bridge: the page calls alert(JSON.stringify({method, ...args}))
 * and dispatch hands the call to the matching InjectedJsInterface method.
 */
public class InjectedBridgeApi {
    private Config config;
    private InjectedJsInterface jsInterface;

    /**
     * The activity is not kept by this object.
     */
    public InjectedBridgeApi(Activity activity, Config config, InjectedJsInterface jsInterface) {
        this.config = config;
        this.jsInterface = jsInterface;
    }

    /**
     * The SDK can run only with the bridge asset of the version it was built with.
     */
    public static boolean available(Activity activity) {
        return BridgeChromeClient.isBridgeVersionMatch(activity);
    }

    /**
     * Returns false for a message that is not a bridge call, so the page's alert goes on as usual.
     */
    public boolean dispatch(String alertMsg) {
        JSONObject call;
        try {
            // Text that is not a JSON object, null included, is left to the page as a plain alert.
            call = new JSONObject(alertMsg);
        } catch (Exception e) {
            return false;
        }
        // A missing method gives "", which matches nothing and returns false.
        String method = call.optString("method");
        if ("toast".equals(method)) {
            jsInterface.toast(call.optString("text"));
        } else if ("alert".equals(method)) {
            jsInterface.alert(call.optString("text"));
        } else if ("onError".equals(method)) {
            // Missing arguments become "" or 0 through optString and optInt, so a call is never
            // refused for lacking them.
            jsInterface.onError(call.optInt("code"), call.optString("msg"));
        } else if ("onUserLogin".equals(method)) {
            jsInterface.onUserLogin(call.optString("data"));
        } else if ("onVerify".equals(method)) {
            jsInterface.onVerify(call.optString("result"));
        } else if ("screenShot".equals(method)) {
            jsInterface.screenShot();
        } else if ("saveToClipboard".equals(method)) {
            jsInterface.saveToClipboard(call.optString("text"));
        } else if ("closeWindow".equals(method)) {
            jsInterface.closeWindow();
        } else if ("onReady".equals(method)) {
            jsInterface.onReady();
        } else if ("getSDKToken".equals(method)) {
            jsInterface.getSDKToken();
        } else {
            return false;
        }
        return true;
    }

    /**
     * A null sdkVersion leaves the sdk_version key out, since JSONObject.put with null removes the
     * key.
     */
    public String getSdkConfig() {
        JSONObject sdkConfig = new JSONObject();
        try {
            sdkConfig.put("landscape", config.isLandscape);
            sdkConfig.put("sdk_version", config.sdkVersion);
            sdkConfig.put("debug", config.debug);
        } catch (JSONException e) {
            WebLogger.logStackTrace(e);
        }
        return sdkConfig.toString();
    }
}
