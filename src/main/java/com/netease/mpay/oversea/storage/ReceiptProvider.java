package com.netease.mpay.oversea.storage;

import android.content.Context;

import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.model.CachedItemList;
import com.netease.mpay.oversea.storage.preference.ExtraPrefs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receipts waiting for upload: id = order id, payload = the receipt's parameters as JSON,
 * timestamp = when it was queued.
 */
public class ReceiptProvider extends ExtraPrefs {
    /**
     * Holds the whole queue as one entry, so every change rewrites the full list.
     */
    private static final String KEY = "pending_receipts";

    public ReceiptProvider(Context context, String key) {
        super(context, key);
    }

    private CachedItemList load() {
        byte[] bytes = readValue(KEY);
        CachedItemList list = bytes == null ? null : CachedItemList.fromBytes(bytes);
        return list == null ? new CachedItemList() : list;
    }

    public boolean addPending(HashMap<String, String> params) {
        CachedItem item = new CachedItem();
        // A map without "order_id" is still queued, with a null id.
        item.id = params.get("order_id");
        item.payload = new JSONObject(params).toString();
        // Wall-clock milliseconds, so a later change of the device clock shifts the receipt's age.
        item.timestamp = System.currentTimeMillis();
        CachedItemList list = load();
        list.items.add(item);
        return writeValue(KEY, list.toBytes());
    }

    /**
     * Takes the pending receipts out of the store; savePending puts back those still to send.
     */
    public ArrayList<CachedItem> loadPending() {
        ArrayList<CachedItem> items = load().items;
        // Removed before the items are returned, so a second caller cannot take the same receipts.
        // Items not passed back to savePending are gone from the store.
        removeValue(KEY);
        return items;
    }

    public boolean savePending(ArrayList<CachedItem> items) {
        // Appends to what is stored now, so receipts queued between loadPending and this call are
        // kept.
        CachedItemList list = load();
        list.items.addAll(items);
        return writeValue(KEY, list.toBytes());
    }
}
