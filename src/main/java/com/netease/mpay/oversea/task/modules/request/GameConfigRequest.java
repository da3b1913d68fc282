/*
 * Fetches the game configuration with a GET that adds no parameters of its own, then turns the
 * JSON reply into a LoginButtonsResponse. parseContent hands the reply to parseGameConfig. That
 * method reads the game_config object and fills the response's flags, text labels, per-provider
 * button settings, session info and jsbridge whitelist. For each known provider key under
 * account_type it calls applyProviderConfig, which updates the ButtonConfig held for that
 * LoginType. The Activity kept at construction is used only there, to ask PlatformChecker whether
 * a provider can be used.
 */
package com.netease.mpay.oversea.task.modules.request;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.PlatformChecker;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameConfigRequest extends BaseApiRequest {

    private Activity activity;

    public GameConfigRequest(Activity activity) {
        super(FetchUrl.METHOD_GET, "/api/games/config");
        this.activity = activity;
    }

    @Override
    protected ArrayList<NameValuePair> getDatas(Context context) {
        // Returns an empty list, so this request contributes no fields of its own.
        return new ArrayList<>();
    }

    /**
     * Merges one provider's JSON block into the response. A null block leaves the response
     * untouched. Otherwise the existing ButtonConfig for loginType is updated, or a new one is
     * made, and the result is then stored back under that type.
     */
    private void applyProviderConfig(LoginButtonsResponse response, JSONObject accountType, LoginType loginType) {
        if (accountType != null) {
            LoginButtonsResponse.ButtonConfig config = response.getButtonConfig(loginType);
            if (null == config) {
                config = new LoginButtonsResponse.ButtonConfig(true);
            }

            // The url field becomes the title and api_type becomes the color; the null fallback
            // leaves either as null when its key is absent.
            config.setTitle(accountType.optString("url", null));
            String apiType = accountType.optString("api_type", null);
            config.setColor(apiType);
            // enable defaults to true when absent and is then ANDed with the platform check, so a
            // server-enabled button still turns off when PlatformChecker reports the provider
            // unavailable. When enable is already false, the check is skipped by short-circuit.
            boolean enable = accountType.optBoolean("enable", true);
            enable = enable && PlatformChecker.isPlatformAvailable(activity, loginType, apiType);
            config.setEnabled(enable);

            // An icon object replaces the icon config with a new IconConfig; when it is absent,
            // any icon config already on a reused ButtonConfig is kept.
            JSONObject icon = accountType.optJSONObject("icon");
            if (icon != null) {
                LoginButtonsResponse.IconConfig iconConfig = new LoginButtonsResponse.IconConfig(
                        icon.optString("background", null),
                        icon.optString("color", null),
                        icon.optString("text", null),
                        icon.optString("small", null));
                config.setIconConfig(iconConfig);
            }

            // Each non-empty permission entry is added as a tag in array order; empty entries are
            // skipped.
            JSONArray tags = accountType.optJSONArray("permissions");
            if (null != tags) {
                final int tagsLength = tags.length();
                for (int i = 0; i < tagsLength; ++i) {
                    String tag = tags.optString(i);
                    if (!TextUtils.isEmpty(tag)) {
                        config.addTag(tag);
                    }
                }
            }

            // Stored back even when the config was fetched from the response, so a newly created
            // config gets registered.
            response.setButtonConfig(loginType, config);
        }
    }

    /**
     * With no game_config object, every sub-object below is null and each section that needs one
     * is skipped, leaving the response with only its flag assignments.
     */
    protected LoginButtonsResponse parseGameConfig(Context context, JSONObject jo) throws JSONException {
        JSONObject gameConfig = jo.optJSONObject("game_config");
        JSONObject strings = gameConfig != null ? gameConfig.optJSONObject("text") : null;
        JSONObject accountType = gameConfig != null ? gameConfig.optJSONObject("account_type") : null;
        JSONObject serverList = gameConfig != null ? gameConfig.optJSONObject("server_list") : null;
        JSONArray jsbridgeWhitelist = gameConfig != null ? gameConfig.optJSONArray("jsbridge_whitelist") : null;

        LoginButtonsResponse response = new LoginButtonsResponse();
        // debug_mode feeds isSwitchable and verify_status feeds isEnabled, with true passed as its
        // fallback; isVisible is always set false here.
        response.isSwitchable = optBoolean(gameConfig, "debug_mode");
        response.isEnabled = optBoolean(gameConfig, "verify_status", true);
        response.isVisible = false;

        if (strings != null) {
            response.accountInfo = new LoginButtonsResponse.ButtonLabels(optString(strings, "bind_user_description"),
                    optString(strings, "switch_account_description"), optString(strings, "load_user_confirm"));
        }

        // Each provider is read from its own key in a fixed order; line_v1 maps to LINE_GAME and
        // migrate_code to INHERIT, and any other key under account_type is ignored.
        if (accountType != null) {
            applyProviderConfig(response, accountType.optJSONObject("google"), LoginType.GOOGLE);
            applyProviderConfig(response, accountType.optJSONObject("facebook"), LoginType.FACEBOOK);
            applyProviderConfig(response, accountType.optJSONObject("twitter"), LoginType.TWITTER);
            applyProviderConfig(response, accountType.optJSONObject("line"), LoginType.LINE);
            applyProviderConfig(response, accountType.optJSONObject("line_v1"), LoginType.LINE_GAME);
            applyProviderConfig(response, accountType.optJSONObject("steam"), LoginType.STEAM);
            applyProviderConfig(response, accountType.optJSONObject("dmm"), LoginType.DMM);
            applyProviderConfig(response, accountType.optJSONObject("amazon"), LoginType.AMAZON);

            JSONObject unbindConfig = accountType.optJSONObject("unbind_account");
            // isBindable is set only when an unbind_account object exists, with false as the
            // fallback inside it; otherwise it keeps whatever value the response starts with.
            if (null != unbindConfig) {
                response.isBindable = unbindConfig.optBoolean("enable", false);
            }
            applyProviderConfig(response, accountType.optJSONObject("migrate_code"), LoginType.INHERIT);
        }
        // expire goes into lastLoginTime (0 when absent, per optLong) and version into
        // lastLoginMethod; non-empty entries of domains are appended to recentAccounts in array
        // order.
        if (serverList != null) {
            response.sessionInfo.lastLoginTime = serverList.optLong("expire");
            response.sessionInfo.lastLoginMethod = serverList.optString("version");

            JSONArray domains = serverList.optJSONArray("domains");
            if (domains != null) {
                final int length = domains.length();
                for (int i = 0; i < length; ++i) {
                    String domain = domains.optString(i);
                    if (!TextUtils.isEmpty(domain)) {
                        response.sessionInfo.recentAccounts.add(domain);
                    }
                }
            }
        }
        // Non-empty whitelist entries are appended to pendingAccounts in array order.
        if (jsbridgeWhitelist != null) {
            final int length = jsbridgeWhitelist.length();
            for (int i = 0; i < length; ++i) {
                String domain = jsbridgeWhitelist.optString(i);
                if (!TextUtils.isEmpty(domain)) {
                    response.pendingAccounts.add(domain);
                }
            }
        }
        return response;
    }

    @Override
    protected Object parseContent(Context context, JSONObject jo) throws JSONException {
        return parseGameConfig(context, jo);
    }
}
