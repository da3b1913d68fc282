/*
 * Injects the bundled bridge script into a WebView and routes the page's alert() calls into native
 * code. The constructor turns the list of SDK token hosts into one anchored URL regex, and
 * isBridgeVersionMatch checks the version line of the bundled bridge asset. On page progress, a
 * ProgressThrottle lets one injection through each time progress reaches its threshold. The asset
 * is then read line by line: the config placeholder is filled from InjectedBridgeApi, and the
 * getSDKToken functions are added only when the current URL matches the regex. The injected script
 * calls alert() with JSON, and onJsAlert passes that text to InjectedBridgeApi.dispatch.
 */
package com.netease.mpay.oversea.web;

import android.app.Activity;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BridgeChromeClient extends WebChromeClient {
    private InjectedBridgeApi bridgeApi;
    private InjectedJsInterface jsInterface;
    private Activity activity;
    private String urlPattern;

    protected BridgeChromeClient(Activity activity, Config config, ArrayList<String> sdkTokenUrlList, InjectedJsInterface jsInterface) {
        this.activity = activity;
        this.bridgeApi = new InjectedBridgeApi(activity, config, jsInterface);
        this.jsInterface = jsInterface;
        if(sdkTokenUrlList != null && !sdkTokenUrlList.isEmpty()){
            StringBuilder sb = new StringBuilder("^(http|https):\\/\\/").append("(");
            int index = 0;
            for(String host : sdkTokenUrlList){
                sb.append(Pattern.quote(host));
                if(index < sdkTokenUrlList.size() - 1){
                    sb.append("|");
                }
                index++;
            }
            sb.append("){1}(:\\d+)?(?=[/?#]|$)");
            urlPattern = sb.toString();
            WebLogger.log("regex:" + urlPattern);
        } else {
            // With no pattern, the match test in onProgressChanged fails for every URL, so
            // getSDKToken is never injected.
            urlPattern = null;
        }
    }

    /**
     * Returns true only when the first asset line containing version_code parses as a JSON object
     * whose version_code equals the expected string exactly. No later lines are read. A missing
     * asset, a line that is not JSON, or any other exception is logged and gives false.
     */
    protected static boolean isBridgeVersionMatch(Activity activity){
        boolean matched = false;
        try {
            InputStream inputStream = activity.getAssets().open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String curLineString = null;
            while ((curLineString = bufferedReader.readLine()) != null) {
                if(curLineString.contains("version_code")) {
                    JSONObject version =new JSONObject(curLineString.trim());
                    String bridgeVersion = version.optString("version_code");
                    if(!TextUtils.isEmpty(bridgeVersion) && TextUtils.equals(bridgeVersion, "1.19.0")) {
                        matched = true;
                    }
                    break;
                }
            }
            inputStream.close();
            return matched;
        } catch (Exception e){
            WebLogger.logStackTrace(e);
        }
        return matched;
    }

    @Override
    public void onCloseWindow(WebView window) {
        WebLogger.log("onCloseWindow:");
        // The close request is handed to jsInterface; the WebView itself is not touched here.
        jsInterface.closeWindow();
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebLogger.log("onCreateWindow:" + view.getUrl());
        return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean handled = false;
        WebLogger.log("onJsAlert : \nurl:" + url + "\nmessage :" + message);
        // Every alert() is offered to the bridge first; the injected getSDKToken, for example,
        // sends {"method":"getSDKToken"} this way. A dispatched message is confirmed and true is
        // returned, so no dialog appears. Otherwise the result is cancelled and false is returned.
        if (bridgeApi.dispatch(message)) {
            result.confirm();
            handled = true;
        } else {
            result.cancel();
        }

        return handled;
    }

    /**
     * One throttle per client, so its reported flag carries across every page load this client
     * serves.
     */
    private ProgressThrottle throttle = new ProgressThrottle();

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if(view != null) {
            // Every progress value reaches jsInterface; only the script injection below is
            // throttled.
            jsInterface.onProgress(newProgress);
            if (throttle.shouldReport(newProgress)) {
                String currentUrl = view.getUrl();
                boolean match = false;
                if(!TextUtils.isEmpty(urlPattern) && !TextUtils.isEmpty(currentUrl) && Pattern.compile(urlPattern).matcher(currentUrl).find()){
                    match = true;
                }
                StringBuilder sb = new StringBuilder();
                try {
                    // A line containing sdk_config_template has that text replaced by the SDK
                    // config. The //getSDKToken marker line becomes the token functions, or is
                    // dropped when the URL did not match. All other lines are kept. If reading
                    // fails partway, the lines collected so far are still injected.
                    InputStream inputStream = activity.getAssets().open("netease_mpay_webview_js/netease_mpay_oversea__bridge.data");
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String curLineString = null;
                    while ((curLineString = bufferedReader.readLine()) != null) {
                        if(curLineString.contains("sdk_config_template")) {
                            String sdkConfig = curLineString.replace("sdk_config_template", bridgeApi.getSdkConfig());
                            sb.append(sdkConfig).append("\n");
                        } else if(curLineString.contains("//getSDKToken")){// 仅在地址匹配时注入 getSDKToken 接口
                            if(match) {
                                sb.append("NMOJSBridgeCommon.prototype.getSDKTokenCallback = null;\n" +
                                        "        \n" +
                                        "        NMOJSBridgeCommon.prototype.setSdkToken = function (token) {\n" +
                                        "            NMOJSBridgeCommon.prototype.getSDKTokenCallback.success(token);\n" +
                                        "        };\n" +
                                        "        \n" +
                                        "        NMOJSBridgeCommon.prototype.getSDKToken = function (callback) {\n" +
                                        "            NMOJSBridgeCommon.prototype.getSDKTokenCallback = callback;\n" +
                                        "            alert(JSON.stringify({\n" +
                                        "                        \"method\": \"getSDKToken\"\n" +
                                        "                    }));\n" +
                                        "        };\n");
                            }
                        } else {
                            sb.append(curLineString).append("\n");
                        }
                    }
                    inputStream.close();
                } catch (Exception e){
                    WebLogger.logStackTrace(e);
                }

                // evaluateJavascript exists from KITKAT; older versions run the script through a
                // javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    view.evaluateJavascript(sb.toString(), null);
                } else {
                    view.loadUrl("javascript:" + sb.toString());
                }
                WebLogger.log("javascript:"+sb.toString());
            }
            super.onProgressChanged(view, newProgress);
        }

    }

    /**
     * Allows one report each time progress climbs to the threshold: 100 on KITKAT and later, 25
     * before. On KITKAT, for progress 10, 60, 100, 100, only the first 100 returns true. A later
     * value below 100, as when a new load starts, clears reported, so the next 100 fires again.
     */
    private class ProgressThrottle {
        final int threshold;
        boolean reported;

        ProgressThrottle(){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                threshold = 100;
            } else {
                threshold = 25;
            }
            reported = false;
        }

        boolean shouldReport(int progress){
            boolean result;
            if(progress >= threshold){
                if(!reported){
                    reported = true;
                    result = true;
                } else {
                    result = false;
                }
            } else{
                reported = false;
                result = false;
            }

            return result;
        }
    }

}
