/*
 * Streams a file through a MessageDigest in 8 KB chunks and formats the digest as hex.
 */
package com.netease.ntunisdk.base.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashUtil {
    /** The file's digest by the named algorithm, in lower-case hex; "" on any error. */
    public static String calculateHash(String algorithm, String path) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                // %02x pads each byte to two digits and treats negative bytes as unsigned, so 10
                // gives "0a" and -1 gives "ff"; MD5 yields 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
