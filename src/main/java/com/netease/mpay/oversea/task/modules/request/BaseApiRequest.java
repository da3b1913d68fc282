/*
 * Common base for the JSON API calls. It builds what every call shares: a form-encoded content
 * type, Accept-Language, a User-agent made from the host app and device, and query parameters for
 * game, SDK version, time zone, language and device. It also resolves the URL against
 * SdkConfig.activeHost. Before parseContent sees a reply, filterApiError reads its code: 0 lets
 * the body through, 4000 blocks on an alert whose result replaces the body, and any other code
 * ends the call with an exception. Subclasses supply the body through getDatas and the typed
 * result through parseContent.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.oversea.crypto.ChannelUtils;
import com.netease.mpay.oversea.support.AppInfo;
import com.netease.mpay.oversea.support.BoolStrings;
import com.netease.mpay.oversea.support.LoginExpiredException;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.handlers.BlockingAlertHandler;
import com.netease.mpay.oversea.task.modules.AlertType;
import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class BaseApiRequest<Response> extends Request<Response> {

    /**
     * Context a login is made in; getValue gives the text sent as the scene parameter.
     */
    public enum Scene {
        BIND_USER,
        API_BIND,
        LOGIN,
        QUERY,
        SWITCH_ACCOUNT,
        DYNAMIC_WEB,
        INHERIT_LOGIN,
        REFRESH,
        LOGIN_BIND;

        // DYNAMIC_WEB and INHERIT_LOGIN have no value
        String getValue() {
            String value = null;
            switch (this) {
                case BIND_USER:
                    value = "bind_user";
                    break;
                case API_BIND:
                    value = "api_bind";
                    break;
                case LOGIN:
                    value = "login";
                    break;
                case QUERY:
                    value = "query";
                    break;
                case SWITCH_ACCOUNT:
                    value = "switch_account";
                    break;
                case REFRESH:
                    value = "refresh";
                    break;
                case LOGIN_BIND:
                    value = "login_bind";
                    break;
                default:
                    break;
            }
            return value;
        }
    }

    public BaseApiRequest(int method, String apiSuffix) {
        super(method, apiSuffix);
    }

    /**
     * Accept-Language comes from getLocale in Request, so it falls back to "zh-cn" the same way.
     */
    public HashMap<String, String> createHeaders(Context context) {
        HashMap<String, String> headers = new HashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept-Language", getLocale());
        try {
            String phoneModel = Build.MODEL;
            String phoneOS = String.valueOf(Build.VERSION.SDK_INT);
            String packageName = AppInfo.getInstance(context).getPackageName();
            String versionCode = AppInfo.getInstance(context).getVersionCode();
            String appInfo = packageName + "/" + versionCode;
            StringBuilder sdkAgent = new StringBuilder().append("NeteaseMobileGame");
            // Example: package com.example.game with version code 42, model ModelX and SDK level
            // 33 gives "com.example.game/42 NeteaseMobileGame/a1.19.4 (ModelX;33)".
            String agentStr = appInfo + " " + sdkAgent.append("/").append("a1.19.4").toString();
            StringBuilder deviceInfo = new StringBuilder().append("(");
            // Model names longer than 50 characters are cut to their first 50, which keeps the
            // header length bounded.
            if (phoneModel.length() > 50) {
                phoneModel = phoneModel.substring(0, 50);
            }
            headers.put("User-agent", agentStr + " " + deviceInfo.append(phoneModel).append(";").append(phoneOS).append(")").toString());
        } catch (Exception e) {
            headers.put("User-agent", "NeteaseMobileGame/a1.19.4");
        }
        return headers;
    }

    public ArrayList<NameValuePair> createQueryDatas(Context context, String gameId) {
        ArrayList<NameValuePair> datas = new ArrayList();
        datas.add(new BasicNameValuePair("game_id", gameId));
        datas.add(new BasicNameValuePair("cp", "a"));
        datas.add(new BasicNameValuePair("debug_mode", BoolStrings.Formatter.toBitString(SdkConfig.isDebug.booleanValue())));
        datas.add(new BasicNameValuePair("cv", "1.19.4"));
        String gv = AppInfo.getInstance(context).getVersionCode();
        // gv and time_zone are left out when empty rather than sent blank; time_offset and lang
        // are always added.
        if (!TextUtils.isEmpty(gv)) {
            datas.add(new BasicNameValuePair("gv", gv));
        }
        String timeZone = Utils.getTimeZone();
        if (!TextUtils.isEmpty(timeZone)) {
            datas.add(new BasicNameValuePair("time_zone", timeZone));
        }
        datas.add(new BasicNameValuePair("time_offset", Utils.getTimeOffset()));
        datas.add(new BasicNameValuePair("lang", PlatformChecker.getLanguageTag()));
        if (!TextUtils.isEmpty(SdkConfig.testHost)) {
            datas.add(new BasicNameValuePair("app_channel", SdkConfig.testHost));
        }
        // ci uses SdkConfig.currentHost when it is set, otherwise the id from
        // ChannelUtils.getUniqueId.
        datas.add(new BasicNameValuePair("ci", TextUtils.isEmpty(SdkConfig.currentHost) ? ChannelUtils.getUniqueId(context) : SdkConfig.currentHost));
        return datas;
    }

    /**
     * The suffix is appended as is, so login paths start with "/" and a host ending in "/" would
     * give a double slash.
     */
    public String getURL() {
        return SdkConfig.activeHost + this.apiSuffix;
    }

    /**
     * Returns null when the reply's code is 0, which tells parseResp to parse the original body.
     * For code 4000 it returns the text from the blocking alert instead. Any other code or
     * unreadable reply ends in an exception.
     */
    protected String filterApiError(Activity activity, FetchUrl.FetchUrlResponse resp) throws ApiCallException {
        JSONTokener jsonParser;
        JSONObject apiResult;
        ArrayList<Integer> boundTypes;
        ApiError errorInfo = new ApiError();
        try {
            jsonParser = new JSONTokener(new String(resp.content));
            apiResult = (JSONObject) jsonParser.nextValue();
            // bound_account_types is optional: a missing array gives an empty list, while a
            // non-integer entry throws JSONException and ends in code 10.
            JSONArray boundTypesJson = optJSONArray(apiResult, "bound_account_types");
            ArrayList<Integer> parsedTypes = new ArrayList();
            if (boundTypesJson != null) {
                for (int i = 0; i < boundTypesJson.length(); i++) {
                    parsedTypes.add(Integer.valueOf(boundTypesJson.getInt(i)));
                }
                boundTypes = parsedTypes;
            } else {
                boundTypes = parsedTypes;
            }
            // code is required and must be numeric text: a missing code throws JSONException and a
            // non-numeric one NumberFormatException. A missing alert_type is passed to
            // AlertType.convert as -1.
            errorInfo = new ApiError(Integer.valueOf(getString(apiResult, "code")).intValue(), optString(apiResult, "msg"), AlertType.convert(optInt(apiResult, "alert_type", -1)), optString(apiResult, "help_url"), optString(apiResult, "verify_url"), boundTypes);
            if (errorInfo.code == 0) {
                return null;
            }
            // Every code other than 0 and 4000 throws LoginExpiredException carrying the parsed
            // error; the catch blocks below do not handle it.
            if (errorInfo.code != 4000) {
                throw new LoginExpiredException(errorInfo);
            }
            // Blocks on an alert over the activity with verifyUrl. If the returned string is null
            // or empty, parseResp falls back to the original body.
            return new BlockingAlertHandler(errorInfo, activity).showAndWait(errorInfo.verifyUrl);
        } catch (ClassCastException e) {
            errorInfo.code = 10;
            errorInfo.setAsNetError();
        } catch (JSONException e) {
            errorInfo.code = 10;
            errorInfo.setAsNetError();
        } catch (NumberFormatException e) {
            errorInfo.code = 10;
            errorInfo.setAsNetError();
        }
        throw new ApiCallException(errorInfo);
    }

    /**
     * Request's two-argument filterApiError is the only caller of this hook, and this class
     * overrides that version.
     */
    protected void filterApiError(FetchUrl.FetchUrlResponse resp) throws ApiCallException {
    }
}
