/*
 * Converts a list of account-id records to and from bytes and answers whether an account is marked
 * bound. fromBytes and toBytes mirror each other: an encoded string map whose key "0" holds hex
 * text, which decodes to a list of byte arrays, each one a PairRecord. isBound and setBound read
 * and edit the entries list in memory, and callers persist it by calling toBytes.
 */
package com.netease.mpay.oversea.storage.preference;

import com.netease.mpay.oversea.crypto.ByteUtils;
import com.netease.mpay.oversea.storage.Codec;
import com.netease.mpay.oversea.storage.model.PairRecord;
import com.netease.mpay.oversea.tools.Logging;

import java.util.ArrayList;
import java.util.HashMap;

public class EntryBundle {
    public ArrayList<PairRecord> entries;

    public static EntryBundle fromBytes(byte[] bytes) {
        EntryBundle v;

        HashMap<String, String> rawMap;
        try {
            // A top-level value that is not a map fails the cast and gives null; a
            // NullPointerException while decoding is logged and also gives null.
            rawMap = Codec.decodeMap(((HashMap<String, Object>) Codec.decode(bytes)), String.class, String.class);
            if (rawMap == null) {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        } catch (NullPointerException e) {
            Logging.logStackTrace(e);
            return null;
        }

        v = new EntryBundle();

        ArrayList<byte[]> rawEntries;
        try {
            // Removing key "0" leaves rawMap without it; other keys in the map are read but not
            // kept.
            String entriesString = rawMap.remove("0");
            byte[] entriesBytes = ByteUtils.hexToBytes(entriesString);
            rawEntries = Codec.decodeList((ArrayList<Object>) Codec.decode(entriesBytes), byte[].class);
        } catch (ClassCastException e) {
            return null;
        }

        v.entries = new ArrayList<PairRecord>();
        if (rawEntries != null) {
            // Records that PairRecord.fromBytes cannot parse are dropped, so one bad entry does
            // not fail the whole bundle.
            for (byte[] b : rawEntries) {
                PairRecord r = PairRecord.fromBytes(b);
                if (r != null) {
                    v.entries.add(r);
                }
            }
        }

        return v;
    }

    public boolean isBound(String accountId) {
        if (entries != null) {
            for (PairRecord r : entries) {
                // Only the first record with a matching key decides the answer, and only the value
                // "1" counts as bound; a null accountId throws here.
                if (accountId.equals(r.key)) {
                    return "1".equals(r.value);
                }
            }
        }
        return false;
    }

    public void setBound(String accountId, boolean bound) {
        if (entries == null) {
            entries = new ArrayList<PairRecord>();
        }
        // Walking backwards lets remove(i) drop every duplicate without skipping the element that
        // shifts into index i.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (accountId.equals(entries.get(i).key)) {
                entries.remove(i);
            }
        }
        // An unbound account is stored as no record at all, so the list never holds a "0" or false
        // entry.
        if (bound) {
            PairRecord r = new PairRecord();
            r.key = accountId;
            r.value = "1";
            entries.add(r);
        }
    }

    public byte[] toBytes() {
        ArrayList<byte[]> bytesArr = new ArrayList<byte[]>();
        if (entries != null) {
            for (PairRecord m : entries) {
                bytesArr.add(m.toBytes());
            }
        }

        HashMap<String, String> rawMap = new HashMap<String, String>();
        // Always writes key "0", even for an empty list, so fromBytes finds it on the next read.
        String entriesString = ByteUtils.bytesToHex(Codec.encode(bytesArr));
        rawMap.put("0", entriesString);

        return Codec.encode(rawMap);
    }
}
