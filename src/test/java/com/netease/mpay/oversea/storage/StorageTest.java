/*
 * Checks the storage providers against real SharedPreferences under Robolectric. Each test writes
 * through one provider and reads back through new instances, so what is checked is what reached
 * the files. prefsFile opens the same login or extra file the providers use, so tests can inspect
 * stored values for plain text or overwrite them to corrupt them. Corrupt values must read as null
 * for the device record and as defaults for the network config.
 */
package com.netease.mpay.oversea.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.crypto.ByteUtils;
import com.netease.mpay.oversea.crypto.ChannelUtils;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.model.ExtendedRecord;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.storage.model.NetworkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    private static final String APP_ID = "g90na";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The file name is a string-resource prefix followed by the hex MD5 of the app id bytes. If
     * this differed from the providers' naming, the test would inspect an empty file, which the
     * isEmpty check below would catch.
     */
    private SharedPreferences prefsFile(int prefixRes) {
        return context.getSharedPreferences(context.getString(prefixRes)
                + ByteUtils.bytesToHex(ByteUtils.md5(APP_ID.getBytes())), Context.MODE_PRIVATE);
    }

    /**
     * Keys are kept and every value is replaced with the same string, so each read goes down the
     * corrupt-value path. commit writes synchronously, so the next provider sees the change.
     */
    private void overwriteAll(SharedPreferences prefs, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            editor.putString(key, value);
        }
        editor.commit();
    }

    @Test
    public void deviceRecordIsStoredEncryptedAndCorruptValuesReadAsAbsent() {
        ExtendedRecord record = new ExtendedRecord();
        record.key = "device-key-0123";
        new DeviceProvider(context, APP_ID).saveRecord(record);

        // A new provider reads the key back, so the record comes from the file and not from
        // memory.
        assertEquals("device-key-0123", new DeviceProvider(context, APP_ID).getRecord().key);
        SharedPreferences prefs = prefsFile(R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix);
        assertFalse(prefs.getAll().isEmpty());
        for (Object value : prefs.getAll().values()) {
            // Every stored value must lack the plain key, which shows it is kept encrypted.
            assertFalse(String.valueOf(value).contains("device-key-0123"));
        }

        // A value that is not a stored ciphertext makes getRecord return null rather than throw.
        overwriteAll(prefs, "abc");
        assertNull(new DeviceProvider(context, APP_ID).getRecord());
        // Decrypts fine but holds no record map.
        overwriteAll(prefs, ByteUtils.bytesToHex(Codec.encrypt(Codec.encode("x"), context, APP_ID)));
        assertNull(new DeviceProvider(context, APP_ID).getRecord());

        SdkConfigProvider config = new SdkConfigProvider(context, APP_ID);
        NetworkConfig saved = config.getNetworkConfig();
        saved.speedTestEnabled = false;
        config.save(saved);
        assertFalse(config.getNetworkConfig().speedTestEnabled);
        // The config sits in the separate extra file. After its values are corrupted,
        // speedTestEnabled reads back as true again, undoing the false saved above.
        overwriteAll(prefsFile(R.string.netease_mpay_oversea__extra_shared_preference_file_key_prefix), "00ff");
        assertTrue(config.getNetworkConfig().speedTestEnabled);
    }

    @Test
    public void loginRecordSurvivesANewRegistryEncryptedAndClearKeepsTheAccount() {
        ArrayList<LoginType> bound = new ArrayList<LoginType>();
        bound.add(LoginType.GUEST);
        // The registry and provider are built anew for each step, so every read comes from
        // storage.
        new ProviderRegistry(context, APP_ID).getLoginProvider().saveLoginInfo(
                new LoginInfo.Builder("uid-77", "sdk-token-77", "login-token-77", "Guest-77", LoginType.GUEST, null, bound).build());

        LoginInfo read = new ProviderRegistry(context, APP_ID).getLoginProvider().getLoginInfo();
        assertEquals("uid-77", read.uid);
        assertEquals("sdk-token-77", read.accessToken);
        assertEquals(LoginType.GUEST, read.channel);
        assertTrue(read.isLoggedIn());
        for (Object value : prefsFile(R.string.netease_mpay_oversea__login_shared_preference_file_key_prefix).getAll().values()) {
            // The SDK token must not appear in plain text in any stored value.
            assertFalse(String.valueOf(value).contains("sdk-token-77"));
        }

        new ProviderRegistry(context, APP_ID).getLoginProvider().clearLoginInfo();
        LoginInfo cleared = new ProviderRegistry(context, APP_ID).getLoginProvider().getLoginInfo();
        // Clearing keeps the uid and the name given as the builder's fourth argument (read back as
        // email) but drops the access token, so isLoggedIn turns false.
        assertEquals("uid-77", cleared.uid);
        assertEquals("Guest-77", cleared.email);
        assertNull(cleared.accessToken);
        assertFalse(cleared.isLoggedIn());
    }

    @Test
    public void uniqueIdIsStable() {
        String id = ChannelUtils.getUniqueId(context);
        assertFalse(id.isEmpty());
        // Two calls on the same context must give the same id.
        assertEquals(id, ChannelUtils.getUniqueId(context));
    }

    @Test
    public void pendingReceiptIsLoadedOnceThenCleared() throws Exception {
        ReceiptProvider receipts = new ReceiptProvider(context, APP_ID);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("order_id", "GPA.1");
        // A null value in the receipt map must not make addPending fail.
        params.put("price", null);
        assertTrue(receipts.addPending(params));

        ArrayList<CachedItem> pending = new ReceiptProvider(context, APP_ID).loadPending();
        assertEquals(1, pending.size());
        assertEquals("GPA.1", pending.get(0).id);
        assertEquals("GPA.1", pending.get(0).toJson().getString("order_id"));
        // loadPending drains the store, so a second call on the same provider returns an empty
        // list.
        assertTrue(receipts.loadPending().isEmpty());

        // savePending puts the drained items back, and they load once more.
        receipts.savePending(pending);
        assertEquals(1, receipts.loadPending().size());
    }

    @Test
    public void roleIsUploadedOnlyForSameUidAndMap() {
        RoleProvider roles = new RoleProvider(context, APP_ID);
        HashMap<String, String> role = new HashMap<String, String>();
        role.put("role_id", "r1");
        role.put("level", "3");
        assertFalse(roles.isUploaded("u1", role));

        roles.setUploaded("u1", role);
        // A copy of the map passed to a new provider still matches, so the check compares contents
        // and reads from storage.
        assertTrue(new RoleProvider(context, APP_ID).isUploaded("u1", new HashMap<String, String>(role)));
        assertFalse(roles.isUploaded("u2", role));
        // Changing any value, here level from 3 to 4, makes the same uid count as not uploaded.
        role.put("level", "4");
        assertFalse(roles.isUploaded("u1", role));
    }
}
