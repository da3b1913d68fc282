/*
 * Keeps a device id stored in several places so that later calls can read it back. The id is
 * AES-encrypted with the fixed-IV methods under a key made from the MD5 hex of a constant name. It
 * is written to an app-private file, with a copy on external storage through
 * ExternalDeviceIdStore. Loading tries the private file first, then the external copy, then a
 * newly resolved id, and falls back to SharedPreferences when reading fails. Whichever source
 * supplies the id is written back to the other stores.
 */
package com.netease.mpay.oversea.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.netease.mpay.oversea.storage.preference.FileCache;
import com.netease.mpay.oversea.tools.Logging;
import com.netease.mpay.oversea.tools.Utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

class DeviceIdStore {

    private Context context;
    private String suffix;
    private final String fileName;

    private final String cipherKey;

    public DeviceIdStore(Context context, @NonNull String suffix) {
        this.fileName = "device3247353318869876128";
        // The MD5 digest is 16 bytes, so its hex form is 32 characters, and deriveKey turns it
        // back into a 16-byte AES-128 key.
        this.cipherKey = ByteUtils.bytesToHex(ByteUtils.md5("device3247353318869876128".getBytes()));
        this.context = context;
        this.suffix = suffix;
    }

    /**
     * Writes the encrypted id to the private file and returns. SharedPreferences is written only
     * when this throws IOException or NullPointerException, for example with a null id or when
     * encryption returns null.
     */
    private void saveDeviceId(String deviceId) {
        try {
            DataOutputStream output = new DataOutputStream(context.openFileOutput("device3247353318869876128", Context.MODE_PRIVATE));
            output.write(AesUtils.encryptWithFixedIv(deviceId.getBytes(), cipherKey));
            output.close();
            return;
        } catch (IOException e) {
            Logging.logStackTrace(e);
        }catch (NullPointerException e){
            Logging.logStackTrace(e);
        }
        SharedPreferences prefs = context.getSharedPreferences("device3247353318869876128", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mpay3247353318869876128", deviceId);
        editor.commit();
    }


    /**
     * ChannelUtils resolves a fresh id, which is saved to both the private file and the external
     * copy before it is returned.
     */
    private String generateDeviceId() {
        String deviceId = ChannelUtils.resolveId(context);
        saveDeviceId(deviceId);
        new ExternalDeviceIdStore(context, suffix).writeDeviceId(deviceId);
        return deviceId;
    }

    /**
     * Uses the suffixed name only if that file already exists at the cache path, and otherwise the
     * shared base name.
     */
    private static String resolveFileName(Context context, String suffix) {
        String filepath = FileCache.CachePaths.getFilePath(context, "device3247353318869876128_" + suffix, false);
        File f = new File(filepath);
        if (f.exists()) {
            return "device3247353318869876128_" + suffix;
        }
        return "device3247353318869876128";
    }

    private String loadDeviceId() {
        String deviceId = null;
        try {
            FileInputStream fis = context.openFileInput("device3247353318869876128");
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();
            // If decryption returns null, new String throws NullPointerException. The catch below
            // logs it, which leaves deviceId null for the SharedPreferences fallback.
            deviceId = new String(AesUtils.decryptWithFixedIv(buffer, cipherKey));

            // Each successful read of the private file refreshes the external copy.
            new ExternalDeviceIdStore(context, suffix).writeDeviceId(deviceId);
        } catch (FileNotFoundException e) {
            // When there is no private file yet, the id comes from the external copy and is saved
            // privately. If the external copy is missing or empty, a new id is created instead.
            deviceId = new ExternalDeviceIdStore(context, suffix).readDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = generateDeviceId();
            } else {
                saveDeviceId(deviceId);
            }
        } catch (IOException e) {
            Logging.logStackTrace(e);
        }catch (NullPointerException e){
            Logging.logStackTrace(e);
        }catch (Exception e) {
            Logging.logStackTrace(e);
        }

        // Reached with an empty id after a read failure. The SharedPreferences value is used, or a
        // newly resolved id if none was stored, and it is saved to both stores.
        if (TextUtils.isEmpty(deviceId)) {
            SharedPreferences prefs = context.getSharedPreferences("device3247353318869876128", Context.MODE_PRIVATE);
            deviceId = prefs.getString("mpay3247353318869876128", ChannelUtils.resolveId(context));
            saveDeviceId(deviceId);
            new ExternalDeviceIdStore(context, suffix).writeDeviceId(deviceId);
        }
        return deviceId;
    }

    String getDeviceId() {
        return loadDeviceId();
    }

    /**
     * Mirrors the id in a FileCache file named by resolveFileName, encrypted the same way as the
     * private file.
     */
    public class ExternalDeviceIdStore extends FileCache {
        private final String cipherKey = ByteUtils.bytesToHex(ByteUtils.md5("device3247353318869876128".getBytes()));

        public ExternalDeviceIdStore(Context context, String suffix) {
            super(context, suffix, DeviceIdStore.resolveFileName(context, suffix), false);
        }

        private String readDeviceId() {
            return readSdCardDeviceId();
        }

        private void writeDeviceId(String deviceId) {
            Logging.log("saveExtAndroidID", deviceId);
            // Skips the write when external storage is not ready or the id is empty, so an empty
            // id never overwrites an existing copy.
            if (Utils.isSdCardReady(context) && !TextUtils.isEmpty(deviceId)) {
                save(AesUtils.encryptWithFixedIv(deviceId.getBytes(), cipherKey));
            }
        }

        @Nullable
        private String readSdCardDeviceId() {
            String deviceId = null;
            if (Utils.isSdCardReady(context)) {
                byte[] buffer = load();
                if (buffer != null) {
                    try {
                        // Any decryption failure, including the NullPointerException from a null
                        // result, leaves deviceId null, so the caller treats the copy as absent.
                        deviceId = new String(AesUtils.decryptWithFixedIv(buffer, cipherKey));
                    } catch (Exception ignore) {
                    }
                }
            }
            return deviceId;
        }
    }

}
