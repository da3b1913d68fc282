/*
 * Reports a role for a user with a POST to the roles endpoint and parses the reply into a
 * MapResponse. getDatas sends device id, user id, token and role id, plus the role info map
 * serialized as one JSON object text. parseContent hands the reply to parseRoles, which reads the
 * role field as JSON text and copies each of its keys into a string map.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.content.Context;

import com.netease.mpay.oversea.task.modules.response.MapResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RolesRequest extends BaseApiRequest {
    String deviceId;
    String userId;
    String token;
    String roleId;
    Map<String,String> roleInfo;

    public RolesRequest(String deviceId, String userId, String token, String roleId, Map<String,String> roleInfo) {
        super(FetchUrl.METHOD_POST, "/api/users/roles");
        this.deviceId = deviceId;
        this.userId = userId;
        this.token = token;
        this.roleId = roleId;
        this.roleInfo = roleInfo;
    }

    /**
     * The role field holds JSON as a string, so JSONTokener parses it a second time, and each key
     * is then copied with the base class's optString. Role text that does not parse to a JSON
     * object makes the cast throw ClassCastException.
     */
    protected MapResponse parseRoles(Context context, JSONObject jo) throws JSONException {
        HashMap<String,String> rolesInfo = new HashMap<>();
        String rolesStr = getString(jo, "role");
        JSONObject roleInfo = (JSONObject) new JSONTokener(rolesStr).nextValue();
        Iterator<?> keys = roleInfo.keys();
        while (keys.hasNext()) {
            String key = keys.next().toString();
            rolesInfo.put(key, optString(roleInfo, key));
        }
        return new MapResponse(rolesInfo);
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        ArrayList<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("device_id", deviceId));
        data.add(new BasicNameValuePair("user_id", userId));
        data.add(new BasicNameValuePair("token", token));
        data.add(new BasicNameValuePair("role_id", roleId));
        // A null map sends no role_info at all. Entries with null values are skipped, so
        // {level=10, name=null} is sent as {"level":"10"}.
        if (null != roleInfo) {
            JSONObject jRoleInfo = new JSONObject();
            Set<String> keys = roleInfo.keySet();
            try {
                for (String key : keys) {
                    if (null != roleInfo.get(key)) {
                        jRoleInfo.put(key, roleInfo.get(key));
                    }
                }
                data.add(new BasicNameValuePair("role_info", jRoleInfo.toString()));
            } catch (JSONException e) {
                Logging.logStackTrace(e);
            }
        }
        return data;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jo) throws JSONException {
        return parseRoles(context, jo);
    }
}
