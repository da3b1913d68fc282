/*
 * RSA helpers that take keys and signatures as Base64 text: they verify SHA1withRSA signatures and
 * encrypt data of any length with a public key under PKCS#1 padding.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Crypto {
    /**
     * Base64-decodes an X.509 public key encoding and builds an RSA key; malformed input throws.
     */
    private static PublicKey publicKey(String b64Key) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(b64Key, Base64.DEFAULT)));
    }

    /** Checks a Base64 SHA1withRSA signature of data against a Base64 X.509 public key. */
    public static boolean rsaVerify(byte[] data, String b64Sign, String b64Key) throws Exception {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey(b64Key));
        sig.update(data);
        return sig.verify(Base64.decode(b64Sign, Base64.DEFAULT));
    }

    /** Encrypts data with a Base64 X.509 public key, block by block, and answers it in Base64. */
    public static String rsaEncrypt(byte[] data, String b64Key) throws Exception {
        PublicKey key = publicKey(b64Key);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS#1 v1.5 padding takes 11 bytes per block: a 2048-bit key fits 245 plain bytes, so
        // 300 bytes go as 245 then 55, giving two 256-byte cipher blocks.
        int block = ((RSAPublicKey) key).getModulus().bitLength() / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data skips the loop and yields "".
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
