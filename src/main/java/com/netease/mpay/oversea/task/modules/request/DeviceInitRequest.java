/*
 * Registers the device with the server: posts brand, model, a phone-or-tablet guess, OS name and
 * version and a uuid to the device init path. It reads back the device id the server assigns,
 * wrapped in a StringResponse. The device type uses the screen size class first and falls back to
 * radio system properties.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;

import com.netease.mpay.oversea.crypto.ChannelUtils;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.modules.response.StringResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInitRequest extends BaseApiRequest {
    private final String defaultValue = "";

    private final String mobileType = "mobile";

    private final String systemName = "Android";

    private final String tabletType = "tablet";

    public DeviceInitRequest() {
        super(FetchUrl.METHOD_POST, "/api/devices/init");
    }

    /**
     * Example: a screen in the large size class is "tablet" whatever its radio; a normal-size
     * screen is "mobile" only if hasTelephony finds a baseband or RIL version, else "tablet".
     */
    private String getDeviceType(Context context) {
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "tablet";
        }
        if (hasTelephony()) {
            return "mobile";
        }
        return "tablet";
    }

    private boolean hasTelephony() {
        boolean ret = false;
        try {
            // Calls the hidden SystemProperties.get(key, default) by reflection. Any reflection
            // failure is swallowed and leaves ret false, so the device is then classed as a
            // tablet.
            Method method = Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class, String.class});
            Object baseband = method.invoke(null, new Object[]{"gsm.version.baseband", ""});
            Object rilImpl = method.invoke(null, new Object[]{"gsm.version.ril-impl", ""});
            // Telephony counts as present when either property is non-blank after trimming; both
            // blank means none.
            if (!(baseband.toString().trim().equals("") && rilImpl.toString().trim().equals(""))) {
                ret = true;
            }
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return ret;
    }

    /**
     * Both the device object and its id are required; a missing one throws JSONException, which
     * parseResp turns into a code 10 network-flagged error.
     */
    protected StringResponse parseDevice(Context context, JSONObject result) throws JSONException {
        return new StringResponse(getString(getJSONObject(result, "device"), "id"));
    }

    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> datas = new ArrayList();
        // A null Build.BRAND or Build.MODEL is sent as an empty string rather than as a null
        // value.
        datas.add(new BasicNameValuePair("device_brand", Build.BRAND == null ? "" : Build.BRAND));
        datas.add(new BasicNameValuePair("device_name", Build.MODEL == null ? "" : Build.MODEL));
        datas.add(new BasicNameValuePair("device_type", getDeviceType(context)));
        datas.add(new BasicNameValuePair("device_model", Build.MODEL == null ? "" : Build.MODEL));
        datas.add(new BasicNameValuePair("system_name", this.systemName));
        // uuid makes the same currentHost-or-unique-id choice as the ci query parameter, so both
        // carry the same value on this call.
        datas.add(new BasicNameValuePair("uuid", TextUtils.isEmpty(SdkConfig.currentHost) ? ChannelUtils.getUniqueId(context) : SdkConfig.currentHost));
        datas.add(new BasicNameValuePair("system_version", Build.VERSION.RELEASE));
        return datas;
    }

    protected Object parseContent(Context context, JSONObject content) throws JSONException {
        return parseDevice(context, content);
    }
}
