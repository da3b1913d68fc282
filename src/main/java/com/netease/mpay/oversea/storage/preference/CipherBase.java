/*
 * Base for stores that keep a context and a key string and convert bytes to and from their stored
 * form through the encrypt and decrypt pair that subclasses supply.
 */
package com.netease.mpay.oversea.storage.preference;

import android.content.Context;

public abstract class CipherBase {
    protected Context context;
    protected String key;

    protected CipherBase(Context context, String key) {
        this.key = key;
        // Keeps the application context when there is one, and falls back to the given context
        // when getApplicationContext returns null.
        this.context = context.getApplicationContext();
        if (this.context == null) {
            this.context = context;
        }
    }

    protected abstract byte[] encrypt(byte[] plainText);

    protected abstract byte[] decrypt(byte[] cipherText);
}
