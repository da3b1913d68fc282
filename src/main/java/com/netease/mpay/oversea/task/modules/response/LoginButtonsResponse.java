/*
 * Holds button settings for each login type plus account flags for the login screen, and applies
 * them to a logo view and a label. The constructor fills a map with an enabled ButtonConfig for
 * ten login types, and setButtonConfig replaces entries as later values arrive. preloadIcons warms
 * the image cache on a new thread and then sets initialized, which loadIcon checks before it reads
 * any bitmap. applyButtonStyle prefers the configured image, text and color, and falls back per
 * type to bundled resources. Account ids are read back from each config's title and tags.
 */
package com.netease.mpay.oversea.task.modules.response;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.core.util.image.ImageLoader;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.widget.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class LoginButtonsResponse extends Response {

    /**
     * Set only by the background thread in preloadIcons. Until it is set, loadIcon returns null.
     */
    public volatile boolean initialized = false;
    public ButtonLabels accountInfo;
    /**
     * Keyed by LoginType. preloadIcons iterates its values while holding this map's own monitor.
     */
    private HashMap<LoginType, ButtonConfig> buttonConfigs;
    public boolean isSwitchable;
    public boolean isBindable;
    public boolean isVisible;
    public boolean isEnabled;
    public SessionInfo sessionInfo;
    public ArrayList<String> pendingAccounts;

    /**
     * Starts as not switchable, not bindable, visible and enabled, with all-null labels and an
     * empty session and pending list. initDefaults then adds the ten default configs.
     */
    public LoginButtonsResponse() {

        accountInfo = new ButtonLabels(null, null, null);
        buttonConfigs = new HashMap<LoginType, ButtonConfig>();
        isSwitchable = false;
        isBindable = false;
        isVisible = true;
        isEnabled = true;
        sessionInfo = new SessionInfo();
        pendingAccounts = new ArrayList<>();

        initDefaults();
    }

    /**
     * Returns an icon from the configured iconUrl, sized square to the icon_30 dimension. It
     * returns null before preloading has finished, for a null context, an empty game id or a null
     * type, for a type with no config, and for a config without an iconUrl.
     */
    public Drawable loadIcon(Context context, String gameId, LoginType loginType) {

        if (!initialized || context == null || TextUtils.isEmpty(gameId) || loginType == null) {
            return null;
        }

        Drawable icon = null;

        ButtonConfig config = buttonConfigs.get(loginType);

        if (config == null) {
            return null;
        }

        IconConfig iconConfig = config.iconConfig;
        if (iconConfig != null && iconConfig.hasIconUrl()) {

            Bitmap bitmap = ImageLoader.getBitmap(context, gameId, iconConfig.getIconUrl(),
                    context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30),
                    context.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__icon_30));

            icon = ViewUtils.createBitmapDrawable(context, bitmap);
        }

        return icon;
    }

    public ButtonConfig getButtonConfig(LoginType loginType) {
        return buttonConfigs.get(loginType);
    }

    /**
     * Each entry starts enabled with no icon, tags, title or color, so isAccountBound reads true
     * for these types until a config with enabled false replaces it. Calling this again resets all
     * ten entries and drops any values set on them.
     */
    public void initDefaults() {

        buttonConfigs.put(LoginType.GOOGLE, new ButtonConfig(true));
        buttonConfigs.put(LoginType.FACEBOOK, new ButtonConfig(true));
        buttonConfigs.put(LoginType.TWITTER, new ButtonConfig(true));
        buttonConfigs.put(LoginType.GUEST, new ButtonConfig(true));
        buttonConfigs.put(LoginType.STEAM, new ButtonConfig(true));
        buttonConfigs.put(LoginType.LINE, new ButtonConfig(true));
        buttonConfigs.put(LoginType.LINE_GAME, new ButtonConfig(true));
        buttonConfigs.put(LoginType.AMAZON, new ButtonConfig(true));
        buttonConfigs.put(LoginType.INHERIT, new ButtonConfig(true));
        buttonConfigs.put(LoginType.DMM, new ButtonConfig(true));
    }

    /**
     * Each call starts a new thread. For every config that has an IconConfig, it passes both
     * imageUrl and iconUrl to ImageLoader.preload.
     */
    public void preloadIcons(final Activity activity, final String gameId) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (buttonConfigs) {
                    Iterator configIterator = buttonConfigs.values().iterator();

                    while (configIterator.hasNext()) {
                        ButtonConfig config = (ButtonConfig) configIterator.next();
                        if (config != null && config.iconConfig != null) {
                            ImageLoader.preload(activity, gameId, config.iconConfig.imageUrl);
                            ImageLoader.preload(activity, gameId, config.iconConfig.iconUrl);
                        }
                    }

                    // Set only after every config has been visited, and volatile, so a loadIcon
                    // call on another thread sees it once the loop ends.
                    initialized = true;
                }
            }
        }).start();
    }

    /**
     * For each of logo, text and color, a configured value wins. The per-type default is used only
     * when the configured value was absent or could not be applied.
     */
    public void applyButtonStyle(Activity activity, String gameId, ImageView logo, TextView label,
                                 LoginType loginType) {

        if (activity == null || activity.isFinishing() || TextUtils.isEmpty(gameId)
                || loginType == null) {

            return;
        }

        ButtonConfig config = buttonConfigs.get(loginType);
        IconConfig iconConfig = config.iconConfig;

        boolean logoApplied = false;
        boolean textApplied = false;
        boolean colorApplied = false;

        // The button image is requested at button_width_254 by button_height_44. A null bitmap
        // leaves logoApplied false, so the bundled logo is used instead.
        if (iconConfig != null && iconConfig.hasImageUrl()) {

            Bitmap bitmap = ImageLoader.getBitmap(activity, gameId, iconConfig.getImageUrl(),
                    activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_width_254),
                    activity.getResources().getDimensionPixelOffset(R.dimen.netease_mpay_oversea__button_height_44));

            if (bitmap != null) {

                Drawable dr = ViewUtils.createBitmapDrawable(activity, bitmap);
                logo.setImageDrawable(dr);

                logoApplied = true;
            }
        }

        if (iconConfig != null && !TextUtils.isEmpty(iconConfig.text)) {

            label.setText(iconConfig.text);
            textApplied = true;
        }

        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as
        // "#12". The error is logged and colorApplied stays false, so the default color applies.
        if (iconConfig != null && !TextUtils.isEmpty(iconConfig.textColor)) {

            try {
                label.setTextColor(Color.parseColor(iconConfig.textColor));
                colorApplied = true;
            } catch (IllegalArgumentException e) {
                Logging.logStackTrace(e);
            }
        }

        boolean isGoogleGames = false;

        switch (loginType) {
            case GOOGLE:
                // Asks the login manager's current login response, not this instance, whether
                // Google Games login is on. The answer picks the games or the plain drawable,
                // string and font color.
                isGoogleGames = MpayLoginManager.getInstance().getLoginResponse().isGoogleGamesLogin();

                if (!logoApplied) {
                    logo.setImageResource(isGoogleGames ?
                            R.drawable.netease_mpay_oversea__ic_switch_google_games :
                            R.drawable.netease_mpay_oversea__ic_switch_google);
                }
                if (!textApplied) {
                    label.setText(isGoogleGames ? R.string.netease_mpay_oversea__google_play
                            : R.string.netease_mpay_oversea__google_auth);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, isGoogleGames ?
                            R.color.netease_mpay_oversea__button_font_03 : R.color.netease_mpay_oversea__button_font_02));
                }

                break;
            case STEAM:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_steam);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__steam);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            case FACEBOOK:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_facebook);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__facebook);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            case TWITTER:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_twitter);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__twitter);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            // LINE_GAME falls through to LINE and shares its logo, text and color.
            case LINE_GAME:
            case LINE:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_line);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__line);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            case AMAZON:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_amazon);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__amazon);
                }
                if (!colorApplied) {
                    // AMAZON is the only type here that uses font_01. GOOGLE uses 02 or 03, and
                    // every other case uses 03.
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_01));
                }

                break;
            case DMM:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_dmm);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__dmm);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            case INHERIT:
                if (!logoApplied) {
                    logo.setImageResource(R.drawable.netease_mpay_oversea__ic_switch_inherit);
                }
                if (!textApplied) {
                    label.setText(R.string.netease_mpay_oversea__inherit);
                }
                if (!colorApplied) {
                    label.setTextColor(ViewUtils.getColor(activity, R.color.netease_mpay_oversea__button_font_03));
                }

                break;
            // Reached by types with no case, such as GUEST and UNKNOWN. Both views are made
            // INVISIBLE, keeping their layout space, even if configured values were applied above.
            default:

                logo.setVisibility(View.INVISIBLE);
                label.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null type or config leaves the map unchanged. Otherwise the new config replaces the old
     * one whole, including its tags, title and icon.
     */
    public void setButtonConfig(@NonNull LoginType loginType, ButtonConfig config) {

        if (loginType != null && config != null) {

            buttonConfigs.remove(loginType);
            buttonConfigs.put(loginType, config);
        }
    }

    /**
     * True only when the GOOGLE config's color is exactly "games" and that config is enabled. A
     * color of "Games" or null gives false.
     */
    public boolean isGoogleGamesLogin() {

        ButtonConfig config = buttonConfigs.get(LoginType.GOOGLE);

        return !TextUtils.isEmpty(config.color) && config.color.equals("games") ? config.enabled : false;
    }

    /**
     * Reports the config's enabled flag, and false for a type with no config.
     */
    public boolean isAccountBound(LoginType loginType) {

        return buttonConfigs.get(loginType) == null ? false : buttonConfigs.get(loginType).enabled;
    }

    public String getInheritId() {
        return getAccountId(LoginType.INHERIT);
    }

    /**
     * The config's title holds the account id. The result is null when the type has no config or
     * no title was set; getInheritId, getSteamId and getDmmId all go through here.
     */
    public String getAccountId(LoginType loginType) {

        ButtonConfig buttonConfig = buttonConfigs.get(loginType);

        return buttonConfig == null ? null : buttonConfig.title;
    }

    public String getSteamId() {

        return getAccountId(LoginType.STEAM);
    }

    /**
     * Returns the tags list itself, which is null until a non-empty tag has been added.
     */
    public ArrayList<String> getAccountIds(LoginType loginType) {

        return buttonConfigs.get(loginType).tags;
    }

    public String getDmmId() {

        return getAccountId(LoginType.DMM);
    }

    public static class ButtonLabels {

        public String name;
        public String label;
        public String description;

        public ButtonLabels(String name, String label, String description) {
            this.name = name;
            this.label = label;
            this.description = description;
        }
    }

    /**
     * The fields are private, but the enclosing class reads them directly.
     */
    public static class ButtonConfig {

        private boolean enabled;
        private ArrayList<String> tags;
        private String title;
        private IconConfig iconConfig;
        private String color;

        public ButtonConfig(boolean enabled) {

            this.enabled = enabled;

            tags = null;
            title = null;
            iconConfig = null;
            color = null;
        }

        public void setIconConfig(IconConfig config) {
            iconConfig = config;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Null or empty tags are ignored. The list is created on the first accepted tag, and
         * duplicates are kept.
         */
        public void addTag(String tag) {

            if (!TextUtils.isEmpty(tag)) {

                if (tags == null) {
                    tags = new ArrayList<>();
                }

                tags.add(tag);
            }
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * Both presence flags are computed once from emptiness in the constructor. No field has a
     * setter, so the flags stay in step with the URLs.
     */
    public static class IconConfig {

        private String imageUrl;
        private String textColor;
        private String text;
        private String iconUrl;

        private boolean iconUrlPresent;
        private boolean imageUrlPresent;

        public IconConfig(String imageUrl, String textColor, String text, String iconUrl) {

            iconUrlPresent = false;
            imageUrlPresent = false;

            this.imageUrl = imageUrl;
            this.textColor = textColor;
            this.text = text;
            this.iconUrl = iconUrl;

            iconUrlPresent = !TextUtils.isEmpty(iconUrl);
            imageUrlPresent = !TextUtils.isEmpty(imageUrl);
        }

        public boolean hasIconUrl() {
            return iconUrlPresent;
        }

        public boolean hasImageUrl() {
            return imageUrlPresent;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getIconUrl() {
            return iconUrl;
        }
    }

    /**
     * Starts with an empty recent-account list, a last login time of 0 and a null last login
     * method.
     */
    public static class SessionInfo {

        public ArrayList<String> recentAccounts;
        public long lastLoginTime;
        public String lastLoginMethod;

        public SessionInfo() {

            recentAccounts = new ArrayList<>();
            lastLoginTime = 0;
            lastLoginMethod = null;
        }
    }
}
