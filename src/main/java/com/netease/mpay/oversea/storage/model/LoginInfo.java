/*
 * Models a stored login session: the user's ids and token, the channel used to log in, the
 * channels the account supports, and a bit set of the social channels that are bound. Builder
 * assembles a new session, merging bind flags and extras from a previous session with the same uid
 * and picking a channel when a bind is requested. toBytes and fromBytes persist the session as a
 * Codec string map, with the channel list hex-encoded inside it. resolveAvailableChannel later
 * reconciles the channel against the bind state reported by MpayLoginManager's login response.
 */
package com.netease.mpay.oversea.storage.model;

import android.text.TextUtils;

import com.netease.mpay.oversea.MpayLoginManager;
import com.netease.mpay.oversea.storage.Codec;
import com.netease.mpay.oversea.task.modules.request.BaseApiRequest;
import com.netease.mpay.oversea.crypto.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo {
    public String uid;
    public String accessToken;
    public String loginName;
    public String email;
    /**
     * Stays true unless a stored value other than "1" says otherwise.
     */
    public boolean autoLogin = true;
    public String extraData;
    public LoginType channel;
    public ArrayList<LoginType> supportedChannels;
    /**
     * Written under key "7". It starts equal to channel and moves with it whenever a channel is
     * resolved.
     */
    public LoginType boundChannel;
    public int bindFlags = 0;
    /**
     * Holds unrecognized stored keys and social credentials such as fb_uid; toBytes writes them
     * back as they are.
     */
    private HashMap<String, String> extras;

    private LoginInfo(String uid, String accessToken, String loginName, String email, LoginType channel, String extras,
            ArrayList<LoginType> supportedChannels) {
        this.uid = uid;
        this.accessToken = accessToken;
        this.loginName = loginName;
        this.channel = channel;
        this.boundChannel = channel;
        this.supportedChannels = supportedChannels;
        this.email = email;
        this.extraData = extras;
        // The extras parameter feeds extraData. This map starts empty and is filled by fromBytes,
        // mergeFrom or mergeExtras.
        this.extras = new HashMap<String, String>();
    }

    public static LoginInfo fromBytes(byte[] bytes) {
        LoginInfo loginInfo = null;
        HashMap<String, String> values = null;
        try {
            Object o = Codec.decode(bytes);
            values = Codec.decodeMap((HashMap) o, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        ArrayList<byte[]> channelList = null;
        try {
            // Key "6" holds the hex text of a Codec-encoded list whose entries are the decimal
            // bytes of LoginType values. A missing key or a non-list payload leaves the list
            // empty.
            String channelListBytes = values.remove("6");
            if (null != channelListBytes) {
                channelList = Codec.decodeList((ArrayList) Codec.decode(ByteUtils.hexToBytes(channelListBytes)),
                        byte[].class);
            }
        } catch (ClassCastException e) {
        }
        ArrayList<LoginType> rawChannelList = new ArrayList<LoginType>();
        if (null != channelList) {
            for (byte[] channel : channelList) {
                try {
                    // An entry that is not a number, or that makes LoginType.fromValue throw, is
                    // dropped on its own.
                    rawChannelList.add(LoginType.fromValue(Integer.valueOf(new String(channel))));
                } catch (Exception e) {}
            }
        }
        String autoLogin = values.remove("8");
        String rawRef = values.remove("7");
        String loginChannelType = values.remove("4");
        String bindFlags = values.remove("10");
        String extraData = values.remove("11");

        // Key "7" (the bound channel) is preferred and key "4" is the fallback; with neither
        // present the method returns null.
        if (TextUtils.isEmpty(rawRef)) {
            rawRef = loginChannelType;
        }
        if (!TextUtils.isEmpty(rawRef)) {
            try {
                LoginInfo info = new LoginInfo(values.remove("1"), values.remove("2"), values.remove("3"),
                        values.remove("5"), LoginType.fromValue(Integer.valueOf(rawRef)), extraData, rawChannelList);
                // Keys not consumed above, such as fb_uid, become extras.
                info.extras = values;
                // Only an explicit value other than "1" turns auto-login off; a missing or empty
                // value keeps it on.
                if (!TextUtils.isEmpty(autoLogin) && !autoLogin.equals("1")) {
                    info.autoLogin = false;
                } else {
                    info.autoLogin = true;
                }
                if (!TextUtils.isEmpty(bindFlags)) {
                    info.bindFlags = Integer.valueOf(bindFlags);
                }
                loginInfo = info;
            } catch (NumberFormatException e) {}
        }
        return loginInfo;
    }

    /**
     * Parses logUrl as a JSON object and returns, as JSON text, the array stored under the decimal
     * login type, e.g. loginType 3 reads key "3". A null or malformed input, or a missing or
     * non-array entry, gives null.
     */
    public static String getChannelJson(int loginType, String logUrl) {
        try {
            if (logUrl != null) {
                JSONArray arr = new JSONObject(logUrl).optJSONArray(Integer.toString(loginType));
                if (arr != null) {
                    return arr.toString();
                }
            }
        } catch (JSONException e) {
            return null;
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Existing extras with the same keys are overwritten by the credentials' map.
     */
    private void mergeExtras(SocialCredentials obj) {
        if (null != obj) {
            extras.putAll(obj.toMap());
        }
    }

    /**
     * Sets or clears the channel's bit, e.g. flags 0x03 with (FACEBOOK, false) become 0x01. Types
     * that have no bit leave the flags unchanged.
     */
    private void setChannelBound(LoginType type, boolean bind) {
        if (type == LoginType.GOOGLE) {
            bindFlags = bind ? (bindFlags | 0x01) : (bindFlags & ~0x01);
        } else if (type == LoginType.FACEBOOK) {
            bindFlags = bind ? (bindFlags | 0x02) : (bindFlags & ~0x02);
        } else if (type == LoginType.TWITTER) {
            bindFlags = bind ? (bindFlags | 0x04) : (bindFlags & ~0x04);
        } else if (type == LoginType.LINE) {
            bindFlags = bind ? (bindFlags | 0x40) : (bindFlags & ~0x40);
        } else if (type == LoginType.LINE_GAME) {
            bindFlags = bind ? (bindFlags | 0x80) : (bindFlags & ~0x80);
        } else if (type == LoginType.DMM) {
            bindFlags = bind ? (bindFlags | 0x08) : (bindFlags & ~0x08);
        } else if (type == LoginType.STEAM) {
            bindFlags = bind ? (bindFlags | 0x10) : (bindFlags & ~0x10);
        } else if (type == LoginType.AMAZON) {
            bindFlags = bind ? (bindFlags | 0x20) : (bindFlags & ~0x20);
        } else {
            bindFlags = 0 | bindFlags;
        }
    }

    /**
     * Picks the bound channel with the largest LoginType ordinal. If none is bound, it falls back
     * to the largest ordinal among the supported channels, and if nothing beats UNKNOWN's ordinal
     * the result stays UNKNOWN. Both channel and boundChannel take the result.
     */
    private LoginInfo resolveChannel() {
        LoginType retType = LoginType.UNKNOWN;
        ArrayList<LoginType> boundChannels = getBoundChannels();
        for (LoginType type : boundChannels) {
            LoginType compareType = (type.ordinal() > retType.ordinal()) ? type : retType;
            retType = compareType;
        }
        if (retType == LoginType.UNKNOWN) {
            for (LoginType type : supportedChannels) {
                retType = (type.ordinal() > retType.ordinal()) ? type : retType;
            }
        }
        channel = retType;
        boundChannel = retType;
        return this;
    }

    /**
     * Returns the supported channels whose bit is set, in supportedChannels order, so a channel
     * must be both supported and flagged, and types without a bit are never returned. It relies on
     * supportedChannels being non-null, which Builder and fromBytes both provide.
     */
    private ArrayList<LoginType> getBoundChannels() {
        ArrayList<LoginType> retList = new ArrayList<LoginType>();
        for (LoginType type : supportedChannels) {
            if (type == LoginType.GOOGLE) {
                if ((bindFlags & 0x01) == 0x01) {
                    retList.add(LoginType.GOOGLE);
                }
            } else if (type == LoginType.FACEBOOK) {
                if ((bindFlags & 0x02) == 0x02) {
                    retList.add(LoginType.FACEBOOK);
                }
            } else if (type == LoginType.LINE) {
                if ((bindFlags & 0x40) == 0x40) {
                    retList.add(LoginType.LINE);
                }
            } else if (type == LoginType.LINE_GAME) {
                if ((bindFlags & 0x80) == 0x80) {
                    retList.add(LoginType.LINE_GAME);
                }
            } else if (type == LoginType.TWITTER) {
                if ((bindFlags & 0x04) == 0x04) {
                    retList.add(LoginType.TWITTER);
                }
            } else if (type == LoginType.DMM) {
                if ((bindFlags & 0x08) == 0x08) {
                    retList.add(LoginType.DMM);
                }
            } else if (type == LoginType.STEAM) {
                if ((bindFlags & 0x10) == 0x10) {
                    retList.add(LoginType.STEAM);
                }
            } else if (type == LoginType.AMAZON) {
                if ((bindFlags & 0x20) == 0x20) {
                    retList.add(LoginType.AMAZON);
                }
            }
        }
        return retList;
    }

    /**
     * Only FACEBOOK yields credentials, read from the same extras keys that FacebookCredentials
     * writes; any other channel returns null.
     */
    public SocialCredentials getChannelCredentials() {
        SocialCredentials credentials = null;

        switch (channel) {
            case FACEBOOK:
                if (extras != null) {
                    credentials = new FacebookCredentials(extras.get("fb_uid"), extras.get("fb_access_token"));
                } else {
                    credentials = new FacebookCredentials(null, null);
                }
                break;
            default:
                break;
        }

        return credentials;
    }

    /**
     * Needs both uid and token to be non-empty, so clearCredentials alone turns this false.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessToken);
    }

    /**
     * Keeps uid and channel. For FACEBOOK it also drops the stored Facebook id and token.
     */
    public void clearCredentials() {
        accessToken = null;

        switch (channel) {
            case FACEBOOK:
                if (extras != null) {
                    extras.remove("fb_uid");
                    extras.remove("fb_access_token");
                }
                break;
            default:
                break;
        }

    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        // Extras are copied first so that the fixed keys written below take precedence over any
        // clashing extras entry.
        if (extras != null) {
            values.putAll(extras);
        }

        values.put("1", uid);
        values.put("2", accessToken);
        values.put("3", loginName);
        values.put("5", email);
        // Key "7" keeps the real bound channel, while key "4" below holds a restricted channel;
        // fromBytes reads "7" first.
        values.put("7", String.valueOf(boundChannel.getValue()));
        values.put("8", (autoLogin) ? "1" : "0");
        values.put("10", "" + bindFlags);
        if (extraData != null) {
            values.put("11", extraData);
        }
        // 存储支持的登录类型的列表
        ArrayList<byte[]> tList = new ArrayList<byte[]>();
        if (null != supportedChannels) {
            for (LoginType type : supportedChannels) {
                tList.add(String.valueOf(type.getValue()).getBytes());
            }
        }
        // Key "4" only ever holds FACEBOOK, GOOGLE or GUEST. Any other channel is replaced by the
        // first FACEBOOK or GOOGLE in the supported list, or else by GUEST. For example, channel
        // TWITTER with supported [STEAM, GOOGLE] stores GOOGLE.
        if (channel != LoginType.FACEBOOK && channel != LoginType.GOOGLE && channel != LoginType.GUEST) {
            //login type必须是FB/Google/Guest其中一种
            values.put("4", String.valueOf(LoginType.GUEST.getValue()));
            if (null != supportedChannels) {
                for (LoginType type : supportedChannels) {
                    if (type == LoginType.FACEBOOK || type == LoginType.GOOGLE) {
                        values.put("4", String.valueOf(type.getValue()));
                        break;
                    }
                }
            }
        } else {
            values.put("4", String.valueOf(channel.getValue()));
        }
        // The supported list is stored as hex text of its encoded bytes, matching what fromBytes
        // decodes from key "6".
        values.put("6", ByteUtils.bytesToHex(Codec.encode(tList)));
        return Codec.encode(values);
    }

    /**
     * Does nothing while the login response reports the current channel as bound. Otherwise it
     * picks the largest-ordinal channel that is both locally bound and bound according to the
     * response, and then the largest-ordinal supported channel bound according to the response.
     * With no match it keeps the current channel if a token exists, and otherwise ends at UNKNOWN.
     */
    public void resolveAvailableChannel() {
        if (!MpayLoginManager.getInstance().getLoginResponse().isAccountBound(channel)) {
            LoginType retType = LoginType.UNKNOWN;
            ArrayList<LoginType> boundChannels = getBoundChannels();
            for (LoginType type : boundChannels) {
                if (MpayLoginManager.getInstance().getLoginResponse().isAccountBound(type)) {
                    retType = (type.ordinal() > retType.ordinal()) ? type : retType;
                }
            }
            if (retType == LoginType.UNKNOWN) {
                for (LoginType type : supportedChannels) {
                    if (MpayLoginManager.getInstance().getLoginResponse().isAccountBound(type)
                            && type.ordinal() > retType.ordinal()) {
                        retType = type;
                    }
                }
            }
            // 筛选后没有可用渠道但仍有 accessToken 时，沿用当前登录渠道
            if (retType == LoginType.UNKNOWN && !TextUtils.isEmpty(accessToken)) {
                retType = channel;
            }
            channel = retType;
            boundChannel = retType;
        }
    }

    public static abstract class SocialCredentials {
        abstract HashMap<String, String> toMap();
    }

    public static class FacebookCredentials extends SocialCredentials {

        public String fbUid;
        public String fbAccessToken;

        public FacebookCredentials(String fbUid, String fbAccessToken) {
            this.fbUid = fbUid;
            this.fbAccessToken = fbAccessToken;
        }

        @Override
        HashMap<String, String> toMap() {
            HashMap<String, String> map = new HashMap<String, String>();
            // These keys are the ones getChannelCredentials reads and clearCredentials removes.
            map.put("fb_uid", fbUid);
            map.put("fb_access_token", fbAccessToken);
            return map;
        }
    }

    public static class Builder {

        private String uid;
        private String accessToken;
        private String loginName;
        private String email;
        private LoginType channel;
        private boolean requestBind = false;
        private String extraData;
        private ArrayList<LoginType> supportedChannels;
        private LoginInfo previous;
        private LoginType previousChannel;
        private SocialCredentials extras;

        public Builder(String uid, String accessToken, String loginName, String email, LoginType channel,
                String extras, ArrayList<LoginType> supportedChannels) {
            this.uid = uid;
            this.accessToken = accessToken;
            this.loginName = loginName;
            this.email = email;
            this.channel = channel;
            // Copied into a new list, so a null argument becomes an empty list and later changes
            // to the caller's list do not reach the builder.
            this.supportedChannels = new ArrayList<LoginType>();
            if (null != supportedChannels) {
                this.supportedChannels.addAll(supportedChannels);
            }
            this.extraData = extras;
            // A bind is assumed when the login channel is outside a non-empty supported list. For
            // example, channel GUEST with supported [GOOGLE] sets requestBind; an empty or null
            // list never does.
            this.requestBind = (null != supportedChannels && !supportedChannels.isEmpty() && !supportedChannels
                    .contains(channel)) ? true : false;
        }

        public Builder setExtras(SocialCredentials credentials) {
            this.extras = credentials;
            return this;
        }

        public Builder setPrevious(LoginInfo info) {
            this.previous = info;
            return this;
        }

        public Builder setPreviousChannel(LoginType type) {
            previousChannel = type;
            return this;
        }

        /**
         * Carries bind state across logins by the same uid. With a matching previous session, its
         * extras and flags carry over. A previousChannel is unbound on previous, which mutates it,
         * before its flags are copied, and a FACEBOOK previousChannel wipes all extras. Without a
         * previousChannel, the new channel's bit is added when the channel changed. A different
         * uid, or no previous session, starts from zero flags plus the new channel's bit.
         */
        private void mergeFrom(LoginInfo info) {
            if (null != info) {
                if (null != previous && previous.uid.equals(info.uid)) {
                    info.extras.putAll(previous.extras);
                    if (null != previousChannel) {
                        if (LoginType.FACEBOOK == previousChannel
                                && null != info.extras) {
                            info.extras.clear();
                        }
                        if (previous.channel != previousChannel) {
                            // Auto-login is inherited only when the unbound channel was not the
                            // previous session's active channel.
                            info.autoLogin = previous.autoLogin;
                        }
                        previous.setChannelBound(previousChannel, false);
                        info.bindFlags = previous.bindFlags;
                    } else {
                        info.bindFlags = previous.bindFlags;
                        if (previous.channel != info.channel) {
                            info.setChannelBound(info.channel, true);
                        }
                    }
                } else {
                    info.setChannelBound(info.channel, true);
                }
            }
        }

        /**
         * Only BIND_USER, API_BIND and INHERIT_LOGIN force requestBind on; other scenes keep
         * whatever the constructor decided.
         */
        public Builder setRequestType(BaseApiRequest.Scene scene) {
            if (BaseApiRequest.Scene.BIND_USER == scene || BaseApiRequest.Scene.API_BIND == scene
                    || BaseApiRequest.Scene.INHERIT_LOGIN == scene) {
                requestBind = true;
            }
            return this;
        }

        public LoginInfo build() {
            LoginInfo info = new LoginInfo(uid, accessToken, loginName, email, channel, extraData, supportedChannels);
            // Flags must be merged before resolveChannel, because it reads bindFlags to pick the
            // channel.
            mergeFrom(info);
            if (requestBind) {
                info.resolveChannel();
            }
            // Applied last so that the supplied credentials override extras copied from the
            // previous session.
            info.mergeExtras(extras);
            return info;
        }
    }


}
