/*
 * Packs a list of CachedItems into one Codec-encoded map. Each item is encoded on its own, the
 * list of byte arrays is encoded and turned into hex text under key "0", and that map is encoded
 * again. fromBytes unwinds the same layers in reverse order.
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.storage.Codec;
import com.netease.mpay.oversea.crypto.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CachedItemList {
    public ArrayList<CachedItem> items = new ArrayList<CachedItem>();

    public static CachedItemList fromBytes(byte[] bytes) {
        HashMap<String, String> data;
        try {
            Object o = Codec.decode(bytes);
            data = Codec.decodeMap((HashMap) o, String.class, String.class);
            // Only a payload that is not a map, or that yields no map, gives null; failures after
            // this point give an empty or partial list instead.
            if (null == data) {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }

        ArrayList<byte[]> components = null;
        try {
            components = Codec.decodeList((ArrayList) Codec.decode(ByteUtils.hexToBytes(data.remove("0"))),
                    byte[].class);
        } catch (ClassCastException e) {
        }
        CachedItemList list = new CachedItemList();
        if (null != components) {
            for (byte[] component : components) {
                CachedItem item = CachedItem.fromBytes(component);
                // Items that fail to decode are skipped instead of failing the whole list.
                if (null != item) {
                    list.items.add(item);
                }
            }
        }
        return list;
    }

    public byte[] toBytes() {
        ArrayList<byte[]> components = new ArrayList<byte[]>();
        if (null != items) {
            for (CachedItem item : items) {
                components.add(item.toBytes());
            }
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("0", ByteUtils.bytesToHex(Codec.encode(components)));

        return Codec.encode(data);
    }

}
