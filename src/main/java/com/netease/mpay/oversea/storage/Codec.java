package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.crypto.AesUtils;
import com.netease.mpay.oversea.crypto.ChannelUtils;
import com.netease.mpay.oversea.tools.Logging;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Java serialization of the stored models, and the AES layer of the preference stores.
 */
public class Codec {
    /**
     * Returns null when the object cannot be serialized, for example when a field is not
     * Serializable.
     */
    public static byte[] encode(Object o) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(o);
            oos.close();
            return bos.toByteArray();
        } catch (Exception e) {
            Logging.logStackTrace(e);
            return null;
        }
    }

    /**
     * Returns null when the bytes do not hold a serialized object.
     */
    public static Object decode(byte[] bytes) {
        // Null bytes, cut-off data and an unknown class all end in null, never in an exception.
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            return ois.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Throws ClassCastException for a null map or a key or value of another type; null values pass.
     */
    public static <K, V> HashMap<K, V> decodeMap(HashMap map, Class<K> keyType, Class<V> valueType) {
        // A null map is turned into a ClassCastException, so a caller's single catch handles both
        // a missing entry and a wrong type.
        if (map == null) {
            throw new ClassCastException("null map");
        }
        // The checked copy means a wrong type fails here, not later at some distant read.
        HashMap<K, V> checked = new HashMap<K, V>();
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            checked.put(keyType.cast(e.getKey()), valueType.cast(e.getValue()));
        }
        return checked;
    }

    /**
     * Throws ClassCastException for a null list or an element of another type; null elements pass.
     */
    public static <E> ArrayList<E> decodeList(ArrayList list, Class<E> elementType) {
        if (list == null) {
            throw new ClassCastException("null list");
        }
        ArrayList<E> checked = new ArrayList<E>();
        for (Object o : list) {
            checked.add(elementType.cast(o));
        }
        return checked;
    }

    public static byte[] encrypt(byte[] plainText, Context context, String key) {
        // The AES key depends on the package name, so another app cannot derive it from the store
        // key alone.
        return AesUtils.encryptWithFixedIv(plainText, ChannelUtils.deriveKey(context, key));
    }

    /**
     * Returns null for a wrong key or damaged bytes.
     */
    public static byte[] decrypt(byte[] cipherText, Context context, String key) {
        return AesUtils.decryptWithFixedIv(cipherText, ChannelUtils.deriveKey(context, key));
    }
}
