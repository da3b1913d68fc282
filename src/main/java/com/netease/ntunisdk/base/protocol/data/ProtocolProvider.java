/*
 * Fetches the latest protocol description JSON, caches its localized strings and full text on the
 * device, and records which protocol version each uid confirmed. updateProtocol must run before
 * the other methods, because it resets and sets protocolId, and the string keys, saved-version
 * key, file paths and uid confirmation values are all built from it. A failed fetch leaves
 * protocolId at 0. State lives in the UniSDK_protocol_new preferences and in files under the app's
 * files directory.
 */
package com.netease.ntunisdk.base.protocol.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.FileUtil;
import com.netease.ntunisdk.base.utils.NetUtil;

import java.io.File;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolProvider {

    private static final String TAG = "UniSDK-protocol-provider";

    private Context context;
    private SharedPreferences preferences;

    /**
     * Null unless a complete string set came from the latest JSON or from preferences saved under
     * the same id.
     */
    private ProtocolI18n protocolInfo;
    /**
     * Positive only after a successful fetch; otherwise 0, and keys and paths are then built with
     * 0.
     */
    private int protocolId;

    public ProtocolProvider(final Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("UniSDK_protocol_new", Context.MODE_PRIVATE);
    }

    public final void updateProtocol() {
        // Resetting first keeps a failed fetch from leaving the id or strings of an earlier call.
        protocolInfo = null;
        protocolId = 0;

        String requestUrl = SdkMgr.getInst().getPropStr("COMPACT_URL");
        if (requestUrl == null || TextUtils.isEmpty(requestUrl.trim())) {
            requestUrl = "https://unisdk.update.netease.com/html/latest_default.json";
        }

        UniSdkUtils.i(TAG, "latest protocol requestUrl = " + requestUrl);
        // This request blocks until it returns, so callers run updateProtocol off the UI thread,
        // as ShowProtocolTask does.
        final String result = NetUtil.doGet(requestUrl);
        UniSdkUtils.i(TAG, "latest protocol result = " + result);

        if (TextUtils.isEmpty(result)) {
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(result);
        } catch (final JSONException e) {
            UniSdkUtils.e(TAG, "jsonException >> " + e.getMessage());
            return;
        }

        JSONObject versionId = json.optJSONObject("VersionId");
        if (versionId == null) {
            return;
        }

        // optInt yields 0 when Id is absent or not numeric, and the next check treats that as a
        // failed fetch.
        protocolId = versionId.optInt("Id");
        UniSdkUtils.i(TAG, "get protocolId = " + protocolId);
        if (protocolId <= 0) {
            return;
        }

        JSONObject _i18n = json.optJSONObject("i18n");
        if (_i18n != null) {
            ProtocolI18n _info = new ProtocolI18n();

            _info.title = _i18n.optString("unisdk_protocol_title");
            _info.confirm = _i18n.optString("unisdk_protocol_confirm");
            _info.accept = _i18n.optString("unisdk_protocol_accept");
            _info.reject = _i18n.optString("unisdk_protocol_reject");

            // Only complete strings are stored, so a later fetch with an incomplete block can fall
            // back to them.
            if (!_info.isIncomplete()) {
                // Keys carry the id as a suffix; for example, id 7 stores title7, confirm7,
                // accept7 and reject7. commit writes synchronously.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("title" + protocolId, _info.title);
                editor.putString("confirm" + protocolId, _info.confirm);
                editor.putString("accept" + protocolId, _info.accept);
                editor.putString("reject" + protocolId, _info.reject);
                editor.commit();
            }

            if (_info.isIncomplete()) {
                _info = null;
            } else {
                UniSdkUtils.i(TAG, "I18nObjectFromJson : " + _info.toString());
            }
            protocolInfo = _info;
        }

        // Reached when the i18n block is missing or incomplete, in which case the set saved
        // earlier for the same id is used.
        if (protocolInfo == null) {
            ProtocolI18n _info = new ProtocolI18n();

            _info.title = preferences.getString("title" + protocolId, null);
            _info.confirm = preferences.getString("confirm" + protocolId, null);
            _info.accept = preferences.getString("accept" + protocolId, null);
            _info.reject = preferences.getString("reject" + protocolId, null);

            if (_info.isIncomplete()) {
                _info = null;
            } else {
                UniSdkUtils.i(TAG, "I18nObjectFromPreferences : " + _info.toString());
            }
            protocolInfo = _info;
        }

        // The top-level Id is the text version within the protocol chosen by VersionId.Id, and it
        // is compared with the version saved for that protocol.
        final int version = json.optInt("Id");
        UniSdkUtils.i(TAG, "get version = " + version);

        final int localVersion = preferences.getInt("protocol_" + protocolId, 0);
        UniSdkUtils.i(TAG, "localVersion = " + localVersion);

        // If stored is 3 and fetched is 4, the text updates; if both are 3, it is skipped; if
        // nothing is stored (0), it always downloads.
        boolean needUpdateProtocol = localVersion <= 0 || version > localVersion;

        UniSdkUtils.i(TAG, "needUpdateProtocol = " + needUpdateProtocol);
        if (!needUpdateProtocol) {
            return;
        }

        final String protocolText = parseProtocolText(json);
        UniSdkUtils.i(TAG, "latest protocol text = " + protocolText);

        if (TextUtils.isEmpty(protocolText)) {
            UniSdkUtils.e(TAG, "down ProtocolText error");
            return;
        }

        final String path = getProtocolPath(version);
        UniSdkUtils.i(TAG, "latest protocol path = " + path);

        // The saved version advances only when the write reports success, so a failed write is
        // retried on the next call.
        if (FileUtil.writeFile(path, protocolText, false)) {
            UniSdkUtils.i(TAG, "save protocol info");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("protocol_" + protocolId, version);
            editor.commit();
        } else {
            UniSdkUtils.e(TAG, "save ProtocolText error");
        }
    }

    private static String parseProtocolText(final JSONObject json) {
        // The Base64 source wins when present. Its decoded text is kept only if the MD5 digest
        // matches Hash case-insensitively, and a missing Hash rejects it outright.
        String base64Url = json.optString("FullTextBase64HttpsUrl");
        if (!TextUtils.isEmpty(base64Url)) {
            final String hash = json.optString("Hash");
            if (TextUtils.isEmpty(hash)) {
                return null;
            }

            final String base64String = NetUtil.doGet(base64Url);
            if (TextUtils.isEmpty(base64String)) {
                return null;
            }

            String text;
            try {
                // Malformed Base64 or a decoding failure throws here, and the method returns null.
                text = new String(Base64.decode(base64String, Base64.DEFAULT), "UTF-8");
            } catch (final Exception e) {
                return null;
            }

            // The decoded text is re-encoded with the platform default charset for hashing, which
            // is UTF-8 on Android.
            if (hash.equalsIgnoreCase(md5(text))) {
                return text;
            }

            return null;
        }

        // The plain URL source is used only without a Base64 URL, and its body is returned with no
        // hash check.
        final String httpsUrl = json.optString("FullTextHttpsUrl");
        if (TextUtils.isEmpty(httpsUrl)) {
            return null;
        }

        return NetUtil.doGet(httpsUrl);
    }

    // Lowercase hex MD5 digest, two characters per byte.
    private static String md5(final String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] digest = md.digest();
            char[] hexDigits = "0123456789abcdef".toCharArray();
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // Masking turns the signed byte into 0..255; for example, byte -1 becomes 255 and
                // gives the characters "ff".
                int value = digest[i] & 0xff;
                int pos = i * 2;
                hex[pos] = hexDigits[value >>> 4];
                hex[pos + 1] = hexDigits[value & 0xf];
            }
            return new String(hex);
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * No stored entry means the uid never confirmed. Otherwise the entry must equal id-version for
     * the current protocol; for example, id 7 with saved version 4 must match "7-4", or the uid
     * confirms again.
     */
    public final boolean needConfirmByUid(final String uid) {
        final String uInfo = preferences.getString(uid, null);
        if (uInfo == null) {
            return true;
        }

        UniSdkUtils.i(TAG, "checkProtocolByUid >> uInfo = " + uInfo);
        final int localVersion = preferences.getInt("protocol_" + protocolId, 0);
        return !uInfo.equals(protocolId + "-" + localVersion);
    }

    /**
     * Writes the same id-version form that needConfirmByUid compares against; apply saves in the
     * background.
     */
    public final void saveConfirmByUid(final String uid) {
        final int localVersion = preferences.getInt("protocol_" + protocolId, 0);
        final String uInfo = protocolId + "-" + localVersion;
        UniSdkUtils.i(TAG, String.format("saveConfirmByUid : [%s,%s]", uid, uInfo));
        preferences.edit().putString(uid, uInfo).apply();
    }

    public final String getProtocolText() {
        // The saved version is used, not the fetched one, so a failed download still reads the
        // last successfully written file.
        final int version = preferences.getInt("protocol_" + protocolId, 0);
        final String path = getProtocolPath(version);

        UniSdkUtils.i(TAG, "getProtocolText ,path = " + path);

        // When no file exists for this id and version, such as after a failed fetch, the bundled
        // asset text is returned instead.
        if (new File(path).exists()) {
            return FileUtil.readFile(path, "UTF-8");
        }

        UniSdkUtils.i(TAG, "read default");
        return FileUtil.readAssetsFileAsString(context, "unisdk_protocol_default_txt");
    }

    private String getProtocolPath(final int version) {
        // The file name joins protocolId and version; for example, id 7 and version 4 end in
        // unisdk_protocol_7_4.
        return context.getFilesDir().getAbsolutePath() + "unisdk_protocol_" + protocolId + "_" + version;
    }

    /**
     * Returns null when neither the JSON nor the preferences held a complete string set.
     */
    public final ProtocolI18n getProtocolInfo() {
        return protocolInfo;
    }

}
