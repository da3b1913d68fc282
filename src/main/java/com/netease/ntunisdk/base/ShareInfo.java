/*
 * Holds one share request as plain strings, string maps and a user list, and converts it to and
 * from org.json. obj2Json writes every field except the two bitmaps under a key equal to the field
 * name. obj2JsonStr turns that object into text, and jsonStr2Obj reads the same keys back, so a
 * round trip keeps everything but the bitmaps. Getters and setters hand out and take the stored
 * references themselves.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * What the game shares and to which channel. The strings default to "" and the bitmaps do not
 * travel in the JSON form.
 */
public class ShareInfo {
    /**
     * Read back with optInt, so a missing key gives 0.
     */
    private int shareChannel;
    /**
     * Each string field starts as "", and jsonStr2Obj fills a missing key with "" through
     * optString.
     */
    private String type = "";
    private String title = "";
    private String desc = "";
    private String text = "";
    private String link = "";
    private String image = "";
    private String videoUrl = "";
    private String toUser = "";
    /**
     * Not serialized, so an info made by jsonStr2Obj has both bitmaps null.
     */
    private Bitmap shareBitmap;
    private Bitmap shareThumb;
    /**
     * The four maps are written as nested JSON objects and read back through toMap; a getter
     * returns the live map, so edits through it change this info.
     */
    private Map<String, String> textMsg = new HashMap<String, String>();
    private Map<String, String> subTextMsg = new HashMap<String, String>();
    private Map<String, String> altTextMsg = new HashMap<String, String>();
    private Map<String, String> linkTextMsg = new HashMap<String, String>();
    /**
     * Written as a JSON array in list order and appended back in the same order.
     */
    private List<String> toUserList = new ArrayList<String>();

    public static JSONObject obj2Json(ShareInfo info) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("shareChannel", info.shareChannel);
        o.put("type", info.type);
        o.put("title", info.title);
        o.put("desc", info.desc);
        o.put("text", info.text);
        o.put("link", info.link);
        o.put("image", info.image);
        o.put("videoUrl", info.videoUrl);
        o.put("toUser", info.toUser);
        o.put("textMsg", new JSONObject(info.textMsg));
        o.put("subTextMsg", new JSONObject(info.subTextMsg));
        o.put("altTextMsg", new JSONObject(info.altTextMsg));
        o.put("linkTextMsg", new JSONObject(info.linkTextMsg));
        o.put("toUserList", new JSONArray(info.toUserList));
        return o;
    }

    /**
     * Answers "" when obj2Json throws JSONException.
     */
    public static String obj2JsonStr(ShareInfo info) {
        try {
            return obj2Json(info).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Starts from a default ShareInfo and overwrites each field from the parsed object. The opt
     * accessors answer defaults instead of throwing, so only the parse itself can throw here; then
     * the error is logged and an all-default info comes back, never null. Example: {"title":"Hi"}
     * gives title "Hi", shareChannel 0, the other strings "" and empty maps and list.
     */
    public static ShareInfo jsonStr2Obj(String json) {
        ShareInfo info = new ShareInfo();
        try {
            JSONObject o = new JSONObject(json);
            info.shareChannel = o.optInt("shareChannel");
            info.type = o.optString("type");
            info.title = o.optString("title");
            info.desc = o.optString("desc");
            info.text = o.optString("text");
            info.link = o.optString("link");
            info.image = o.optString("image");
            info.videoUrl = o.optString("videoUrl");
            info.toUser = o.optString("toUser");
            info.textMsg = toMap(o.optJSONObject("textMsg"));
            info.subTextMsg = toMap(o.optJSONObject("subTextMsg"));
            info.altTextMsg = toMap(o.optJSONObject("altTextMsg"));
            info.linkTextMsg = toMap(o.optJSONObject("linkTextMsg"));
            JSONArray users = o.optJSONArray("toUserList");
            // A missing or non-array toUserList makes users null, which ends the loop at once and
            // leaves the empty list.
            for (int i = 0; users != null && i < users.length(); i++) {
                info.toUserList.add(users.optString(i));
            }
        } catch (JSONException e) {
            UniSdkUtils.e("UniSDK ShareInfo", "bad share json: " + e.getMessage());
        }
        return info;
    }

    /**
     * Copies one nested object into a new HashMap, each value as optString gives it, so
     * {"en":"Hi","n":5} becomes en="Hi", n="5"; a null object, as optJSONObject gives for a
     * missing key, yields an empty map.
     */
    private static Map<String, String> toMap(JSONObject o) {
        Map<String, String> map = new HashMap<String, String>();
        if (o != null) {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, o.optString(k));
            }
        }
        return map;
    }

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getToUser() {
        return toUser;
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public Bitmap getShareThumb() {
        return shareThumb;
    }

    public Map<String, String> getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(Map<String, String> textMsg) {
        this.textMsg = textMsg;
    }

    public Map<String, String> getSubTextMsg() {
        return subTextMsg;
    }

    public void setSubTextMsg(Map<String, String> subTextMsg) {
        this.subTextMsg = subTextMsg;
    }

    public Map<String, String> getAltTextMsg() {
        return altTextMsg;
    }

    public void setAltTextMsg(Map<String, String> altTextMsg) {
        this.altTextMsg = altTextMsg;
    }

    public Map<String, String> getLinkTextMsg() {
        return linkTextMsg;
    }

    public void setLinkTextMsg(Map<String, String> linkTextMsg) {
        this.linkTextMsg = linkTextMsg;
    }

    public List<String> getToUserList() {
        return toUserList;
    }

    public void setToUserList(List<String> toUserList) {
        this.toUserList = toUserList;
    }
}
