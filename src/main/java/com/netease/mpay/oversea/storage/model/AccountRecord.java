/*
 * Holds one stored account and converts it to and from a Codec-encoded string map. The fixed
 * fields sit under keys "4", "1", "3" and "2", and any other keys travel in extras, so unknown
 * entries survive a read-then-write round trip.
 */
package com.netease.mpay.oversea.storage.model;

import com.netease.mpay.oversea.storage.Codec;

import java.util.HashMap;

public class AccountRecord {
    public String accountId;
    public String accountName;
    public String accountToken;
    public LoginType channel;
    public HashMap<String, String> extras;

    public AccountRecord(String accountId, String accountName, String accountToken, LoginType channel) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.channel = channel;
        this.accountToken = accountToken;
        extras = new HashMap<String, String>();
    }

    public static AccountRecord fromBytes(byte[] bytes) {
        HashMap<String, String> values;
        try {
            // A payload that does not decode to a map makes the cast throw, and that is reported
            // as a null record.
            Object o = Codec.decode(bytes);

            values = Codec.decodeMap((HashMap) o, String.class, String.class);
        } catch (ClassCastException e) {
            return null;
        }
        AccountRecord record = new AccountRecord(values.remove("4"), values.remove("1"), values.remove("3"),
                LoginType.fromValue(Integer.valueOf(values.remove("2"))));
        // Keys left over after the fixed fields are removed become the extras.
        record.extras = values;

        return record;
    }

    public byte[] toBytes() {
        HashMap<String, String> values = new HashMap<String, String>();
        if (extras != null) {
            // Extras go in first so the fixed fields below overwrite any extras entry that reuses
            // their keys.
            values.putAll(extras);
        }

        values.put("4", accountId);
        values.put("1", accountName);
        values.put("3", accountToken);
        values.put("2", String.valueOf(channel.getValue()));

        return Codec.encode(values);
    }
}
