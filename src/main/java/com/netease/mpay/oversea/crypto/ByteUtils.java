/*
 * Byte helpers for secure random bytes, reading a whole stream, hex conversion in both directions
 * and MD5 hashing. The device id store hashes a name with md5 and turns it into hex with
 * bytesToHex, and AesUtils turns that hex back into key bytes with hexToBytes.
 */
package com.netease.mpay.oversea.crypto;

import android.annotation.SuppressLint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ByteUtils {
    @SuppressLint("TrulyRandom")
    public static byte[] randomBytes(int size) {
        byte[] buffer;
        SecureRandom rnd = new SecureRandom();
        buffer = new byte[size];
        rnd.nextBytes(buffer);
        return buffer;
    }

    public static byte[] readAll(InputStream ins) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int len;
        byte[] buffer = new byte[16384];
        // Copies in 16 KB chunks until read returns -1, so this blocks until the stream ends; the
        // caller still has to close ins.
        while ((len = ins.read(buffer, 0, buffer.length)) != -1) {
            baos.write(buffer, 0, len);
        }

        baos.flush();

        return baos.toByteArray();
    }

    /**
     * Each pair of hex characters becomes one byte, high digit first: "7f" gives (7<<4)+15 = 127,
     * and "ff" gives 255, which the cast turns into -1. An odd-length string throws
     * StringIndexOutOfBoundsException on its last pair, and a non-hex character yields digit -1
     * with no error.
     */
    public static byte[] hexToBytes(String str) {
        byte[] data = new byte[str.length() / 2];

        for (int i = 0; i < str.length(); i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4) + Character.digit(str.charAt(i + 1), 16));
        }

        return data;
    }

    public static byte[] md5(byte[] firstBytes) {
        byte[] data = null;

        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ignore) {
            // Returns null when the platform provides no MD5.
            return data;
        }
        md5.update(firstBytes);
        data = md5.digest();
        return data;
    }

    public static String bytesToHex(byte[] b) {
        if (null == b) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF makes negative bytes positive, so -1 becomes "ff". Values below 16
            // get a leading zero, so every byte takes exactly two characters.
            if (Integer.toHexString(0xFF & b[i]).length() == 1)
                buf.append("0");

            buf.append(Integer.toHexString(0xFF & b[i]));
        }
        return buf.toString();
    }
}
