/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, turning a hex key
 * string into key bytes through deriveKey. The convenience methods derive the key and then
 * delegate down to encryptAes or decryptWithTransformation, which build the key and IV specs and
 * run the Cipher. A null IV becomes sixteen zero bytes, and the fixed-IV pair of methods uses one
 * constant string. No checked cipher exception leaves this class: both paths return null, and only
 * the decrypt path logs the stack trace.
 */
package com.netease.mpay.oversea.crypto;

import android.annotation.SuppressLint;

import com.netease.mpay.oversea.tools.Logging;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    /**
     * Parses rawKey as hex, then rewrites each byte in place. Each byte is multiplied by a
     * constant, truncated to a byte and XORed with the previous output byte, which is 127 for the
     * first, so every output byte depends on all earlier ones. The output is half the hex length:
     * 32 hex characters give a 16-byte AES-128 key. Decrypting needs the same rawKey passed
     * through this same method.
     */
    public static byte[] deriveKey(String rawKey) {
        byte seed = 127;

        byte[] keyBytes = ByteUtils.hexToBytes(rawKey);

        for (int i = 0; i < keyBytes.length; i++) {
            // The cast keeps only the low 8 bits of the int product, and seed then chains this new
            // byte into the next step.
            keyBytes[i] = (byte) (seed ^ (keyBytes[i] * 60863847));
            seed = keyBytes[i];
        }

        return keyBytes;
    }

    /**
     * Encrypts with a key derived from rawKey and an IV of all zeroes.
     */
    public static byte[] encrypt(byte[] data, String rawKey) {
        return encryptWithKey(deriveKey(rawKey), data);
    }

    public static byte[] encryptWithKey(byte[] key, byte[] data) {
        return encryptAes(key, data, null);
    }

    /**
     * Returns null if the cipher cannot be created or initialised, for example when the key is not
     * 16, 24 or 32 bytes long, or if doFinal fails.
     */
    @SuppressLint("TrulyRandom")
    public static byte[] encryptAes(byte[] key, byte[] data, byte[] iv) {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        IvParameterSpec ivSec = null;
        if (iv == null) {
            ivSec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }else {
            ivSec = new IvParameterSpec(iv);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSec);
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException ignore) {
        } catch (NoSuchPaddingException ignore) {
        } catch (InvalidKeyException ignore) {
        } catch (IllegalBlockSizeException ignore) {
        } catch (BadPaddingException ignore) {
        } catch (InvalidAlgorithmParameterException ignore) {
        }
        return null;
    }

    /**
     * Accepts any AES transformation name. Each checked failure is logged and turned into a null
     * result, so callers must check for null; a wrong key usually shows up this way as a
     * BadPaddingException.
     */
    public static byte[] decryptWithTransformation(byte[] key, byte[] content, byte[] iv, String transformation) {

        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        IvParameterSpec ivSec = null;
        if (iv == null) {
            ivSec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        }else {
            ivSec = new IvParameterSpec(iv);
        }

        byte[] result;
        try {

            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSec);
            result = cipher.doFinal(content);
        } catch (NoSuchAlgorithmException e) {
            result = null;
            Logging.logStackTrace(e);
        } catch (NoSuchPaddingException e) {
            result = null;
            Logging.logStackTrace(e);
        } catch (InvalidKeyException e) {
            result = null;
            Logging.logStackTrace(e);
        } catch (IllegalBlockSizeException e) {
            result = null;
            Logging.logStackTrace(e);
        } catch (BadPaddingException e) {
            result = null;
            Logging.logStackTrace(e);
        } catch (InvalidAlgorithmParameterException e) {
            result = null;
            Logging.logStackTrace(e);
        }
        return result;
    }

    /**
     * Decrypts with a key derived from rawKey and an IV of all zeroes.
     */
    public static byte[] decrypt(byte[] encryptedData, String rawKey) {
        return decryptWithKey(deriveKey(rawKey), encryptedData);
    }

    public static byte[] decryptWithKey(byte[] key, byte[] encryptedData) {
        return decryptAes(key, encryptedData, null);
    }

    public static byte[] decryptAes(byte[] key, byte[] encryptedData, byte[] iv) {
        return decryptWithTransformation(key, encryptedData, iv, "AES/CBC/PKCS5Padding");
    }

    public static byte[] encryptWithFixedIv(byte[] data, String rawKey){
        // The string has 16 ASCII characters, so getBytes yields the 16-byte IV that CBC needs.
        // decryptWithFixedIv builds the identical bytes so it can recover what this method
        // produces.
        byte[] iv = "1a8b3292l1w08fe2".getBytes();
        return  encryptAes(deriveKey(rawKey), data, iv);
    }

    public static byte[] decryptWithFixedIv(byte[] data, String rawKey){
        byte[] iv = "1a8b3292l1w08fe2".getBytes();
        return  decryptAes(deriveKey(rawKey), data, iv);
    }

}
