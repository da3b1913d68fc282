/*
 * Keeps encrypted values as hex strings in a private SharedPreferences file. The file name is
 * SdkConfig.withPrefix of a string resource followed by the hex MD5 of the key, so each key string
 * gets its own file. Values go through Codec.encrypt and Codec.decrypt, overriding the CipherBase
 * methods.
 */
package com.netease.mpay.oversea.storage.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.crypto.ByteUtils;
import com.netease.mpay.oversea.storage.Codec;
import com.netease.mpay.oversea.support.SdkConfig;

abstract class SharedPrefsStore extends CipherBase {
    protected SharedPreferences prefs;

    protected SharedPrefsStore(Context context, String key, int R_string_key_prefix) {
        super(context, key);
        String name;
        {
            // Reads the resource through the passed context, but opens preferences through the
            // stored context set by CipherBase.
            String prefsFileKeyPrefix = context.getString(R_string_key_prefix);
            name = SdkConfig.withPrefix(prefsFileKeyPrefix) + ByteUtils.bytesToHex(ByteUtils.md5(key.getBytes()));
        }
        prefs = this.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads and decrypts the value under the given preference key; a missing or damaged value
     * gives null.
     */
    protected byte[] readValue(String prefKey) {
        try {
            String hex = prefs.getString(prefKey, null);
            return hex == null ? null : decrypt(ByteUtils.hexToBytes(hex));
        } catch (RuntimeException e) {
            return null;
        }
    }

    protected boolean writeValue(String prefKey, byte[] plainText) {
        // commit writes synchronously and returns whether the write succeeded.
        return prefs.edit().putString(prefKey, ByteUtils.bytesToHex(encrypt(plainText))).commit();
    }

    protected boolean removeValue(String prefKey) {
        return prefs.edit().remove(prefKey).commit();
    }

    @Override
    protected byte[] encrypt(byte[] plainText) {
        return Codec.encrypt(plainText, context, key);
    }

    @Override
    protected byte[] decrypt(byte[] cipherText) {
        return Codec.decrypt(cipherText, context, key);
    }
}
