/*
 * Wraps data between random salts and an MD5 checksum, then AES-encrypts the result with a key
 * from ChannelUtils.deriveKey on the context and key string. decrypt reverses the layout and
 * returns null if decryption fails, the payload is empty or the checksum does not match.
 */
package com.netease.mpay.oversea.storage.preference;

import android.content.Context;

import com.netease.mpay.oversea.crypto.AesUtils;
import com.netease.mpay.oversea.crypto.ByteUtils;
import com.netease.mpay.oversea.crypto.ChannelUtils;

import java.util.Arrays;

class SaltedCipher extends CipherBase {
    public SaltedCipher(Context context, String key) {
        super(context, key);
    }

    /**
     * Copies src[start, end) into dest starting at destPos and returns dest; an empty range copies
     * nothing and returns null, which no caller here checks.
     */
    private byte[] copyRange(byte[] src, int start, int end, byte[] dest, int destPos) {
        int len = end - start;
        if (len <= 0) {
            return null;
        }
        for (int i = start; i < end; i++) {
            dest[i - start + destPos] = src[i];
        }
        return dest;
    }

    // Layout: head salt, first third of the data, 17-byte salt, rest of the data, tail salt, checksum
    @Override
    protected byte[] encrypt(byte[] plainText) {
        // Example: 10 bytes give middle = 3 and a 74-byte buffer (15 + 3 + 17 + 7 + 16 + 16)
        // before AES.
        byte[] sum = ByteUtils.md5(plainText);

        int headSaltLen = 15;
        int tailSaltLen = 16;
        int prefixSaltLen = 17;
        int sumLen = 16;
        byte[] left = new byte[headSaltLen + plainText.length + prefixSaltLen + tailSaltLen + sumLen];
        byte[] headSalt = ByteUtils.randomBytes(headSaltLen);
        byte[] tailSalt = ByteUtils.randomBytes(tailSaltLen);
        byte[] prefixSalt = ByteUtils.randomBytes(prefixSaltLen);
        // For inputs shorter than 3 bytes middle is 0, so the 17-byte salt sits right after the
        // head salt.
        int middle = plainText.length / 3;
        copyRange(headSalt, 0, headSaltLen, left, 0);
        copyRange(plainText, 0, middle, left, headSaltLen);
        copyRange(prefixSalt, 0, prefixSaltLen, left, headSaltLen + middle);
        copyRange(plainText, middle, plainText.length, left, headSaltLen + middle + prefixSaltLen);
        copyRange(tailSalt, 0, tailSaltLen, left, headSaltLen + plainText.length + prefixSaltLen);
        copyRange(sum, 0, sumLen, left, headSaltLen + plainText.length + prefixSaltLen + tailSaltLen);
        return AesUtils.encryptWithFixedIv(left, ChannelUtils.deriveKey(context, key));
    }

    @Override
    protected byte[] decrypt(byte[] cipherText) {
        byte[] left = AesUtils.decryptWithFixedIv(cipherText, ChannelUtils.deriveKey(context, key));
        if (left == null) {
            return null;
        }

        int headSaltLen = 15;
        int tailSaltLen = 16;
        int prefixSaltLen = 17;
        int sum16Len = 16;
        // The fixed parts take 64 bytes, so an encrypted empty input comes back as null here.
        if (left.length - headSaltLen - prefixSaltLen - tailSaltLen - sum16Len <= 0) {
            return null;
        }
        // Recovers the same split as encrypt: a 74-byte buffer leaves 10 payload bytes and middle
        // = 3.
        int middle = (left.length - headSaltLen - prefixSaltLen - tailSaltLen - sum16Len) / 3;
        byte[] plainText = new byte[left.length - headSaltLen - prefixSaltLen - tailSaltLen - sum16Len];
        copyRange(left, headSaltLen, headSaltLen + middle, plainText, 0);
        copyRange(left, headSaltLen + middle + prefixSaltLen, left.length - tailSaltLen - sum16Len, plainText, middle);
        byte[] sum = new byte[sum16Len];
        copyRange(left, left.length - sum16Len, left.length, sum, 0);
        // The MD5 must match the reassembled payload, which catches a wrong key or damaged data.
        if (!Arrays.equals(sum, ByteUtils.md5(plainText))) {
            return null;
        }
        return plainText;
    }
}
