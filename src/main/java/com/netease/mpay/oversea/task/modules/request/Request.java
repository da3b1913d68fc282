/*
 * Root of the request hierarchy. A request holds its HTTP method and path suffix, builds its
 * headers, query and body, and turns a raw reply into its typed Response. parseResp runs
 * filterApiError first, then parses either the text it returned or the original body as one JSON
 * object and hands that to parseContent. The static helpers wrap JSONObject: get variants throw
 * JSONException when a field is missing, and opt variants return a default. Here opt defaults to
 * false, -1 or null, where the library would give 0 or an empty string.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.task.modules.ApiCallException;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class Request<Response> {
    protected String apiSuffix;
    protected int method;

    /**
     * Form body for the call; callers reach it through createDatas.
     */
    protected abstract ArrayList<NameValuePair> getDatas(Context context);

    public abstract HashMap<String, String> createHeaders(Context context);

    public abstract ArrayList<NameValuePair> createQueryDatas(Context context, String gameId);

    /**
     * Hook called by the default two-argument filterApiError; a subclass can override either
     * version.
     */
    protected abstract void filterApiError(FetchUrl.FetchUrlResponse fetchUrlResponse) throws ApiCallException;

    public abstract String getURL();

    public Request(int method, String apiSuffix) {
        this.method = method;
        this.apiSuffix = apiSuffix;
    }

    /**
     * Builds a lowercase language-country tag: en_US gives "en-us". A missing or blank locale,
     * language or country falls back to "zh-cn", so a language-only locale such as "fr" also gets
     * "zh-cn".
     */
    protected String getLocale() {
        Locale locale = Locale.getDefault();
        if (null == locale) {
            return "zh-cn";
        }
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (language == null || country == null) {
            return "zh-cn";
        }
        language = language.trim().toLowerCase();
        country = country.trim().toLowerCase();
        if (language.equals("") || country.equals("")) {
            return "zh-cn";
        }
        StringBuilder builder = new StringBuilder().append(language);
        return builder.append("-").append(country).toString();
    }

    public ArrayList<NameValuePair> createDatas(Context context) {
        return getDatas(context);
    }

    public int getMethod() {
        return this.method;
    }

    /**
     * Default returns null, so a request that does not override this yields a null Response after
     * filtering passes.
     */
    protected Response parseContent(Context context, JSONObject content) throws JSONException {
        return null;
    }

    /**
     * Null here means "parse the original body"; only an exception from the hook stops the call.
     */
    protected String filterApiError(Activity activity, FetchUrl.FetchUrlResponse resp) throws ApiCallException {
        filterApiError(resp);
        return null;
    }

    public Response parseResp(Activity activity, FetchUrl.FetchUrlResponse rawdata) throws ApiCallException {
        ApiError errorInfo = new ApiError();
        try {
            String filterResult = filterApiError(activity, rawdata);
            // A non-empty filter result replaces the body entirely; null or empty falls back to
            // the raw reply bytes.
            JSONTokener jsonParser = new JSONTokener(TextUtils.isEmpty(filterResult) ? new String(rawdata.content) : filterResult);
            // A top-level value that is not an object, such as an array, fails this cast and
            // becomes a code 10 error.
            return parseContent(activity, (JSONObject) jsonParser.nextValue());
        } catch (ClassCastException e) {
            errorInfo.code = 10;
            errorInfo.setAsNetError();
        } catch (JSONException e) {
            errorInfo.code = 10;
            errorInfo.setAsNetError();
        }
        throw new ApiCallException(errorInfo);
    }

    protected static boolean getBoolean(JSONObject object, String name) throws JSONException {
        return object.getBoolean(name);
    }

    protected static int getInt(JSONObject object, String name) throws JSONException {
        return object.getInt(name);
    }

    protected static JSONArray getJSONArray(JSONObject object, String name) throws JSONException {
        return object.getJSONArray(name);
    }

    public static JSONObject getJSONObject(JSONArray array, int index) throws JSONException {
        return array.getJSONObject(index);
    }

    protected static JSONObject getJSONObject(JSONObject object, String name) throws JSONException {
        return object.getJSONObject(name);
    }

    protected static long getLong(JSONObject object, String name) throws JSONException {
        return object.getLong(name);
    }

    public static String getString(JSONArray array, int index) throws JSONException {
        return array.getString(index);
    }

    protected static String getString(JSONObject jsonObject, String name) throws JSONException {
        return jsonObject.getString(name);
    }

    protected static boolean optBoolean(JSONObject object, String name) {
        return object.optBoolean(name, false);
    }

    protected static boolean optBoolean(JSONObject object, String name, boolean defaultValue) {
        return object.optBoolean(name, defaultValue);
    }

    /**
     * Defaults to -1 rather than the library's 0, so an absent field can be told apart from a real
     * zero.
     */
    protected static int optInt(JSONObject object, String name) {
        return object.optInt(name, -1);
    }

    protected static int optInt(JSONObject object, String name, int defaultValue) {
        return object.optInt(name, defaultValue);
    }

    protected static JSONArray optJSONArray(JSONObject object, String name) {
        return object.optJSONArray(name);
    }

    protected static JSONObject optJSONObject(JSONObject object, String name) {
        return object.optJSONObject(name);
    }

    /**
     * Defaults to -1 rather than the library's 0, matching optInt.
     */
    protected static long optLong(JSONObject object, String name) {
        return object.optLong(name, -1);
    }

    protected static long optLong(JSONObject object, String name, long defaultValue) {
        return object.optLong(name, defaultValue);
    }

    /**
     * Defaults to null rather than an empty string, so callers test results with
     * TextUtils.isEmpty.
     */
    protected static String optString(JSONObject jsonObject, String name) {
        return jsonObject.optString(name, null);
    }

    protected static String optString(JSONObject jsonObject, String name, String defaultValue) {
        return jsonObject.optString(name, defaultValue);
    }
}
