/*
 * Checks three features that MpayOverseaApi offers after a login: receipt upload with a local
 * pending queue, role sync that skips unchanged data, and third-party credential and auth-validity
 * queries. JUnit makes a new instance for each test, so each test gets its own SdkHarness and
 * answers list. stop() tears the harness down and restores the static LGCoreLiteAPI fields that
 * some tests change. Every helper waits through sdk.runUntil, which spins the main looper until a
 * condition holds, so assertions only read state after the asynchronous SDK work they depend on
 * has finished.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.linecorp.lgcorelite.LGCoreLiteAPI;
import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.ReceiptProvider;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.standin.RoleOrderServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Receipts, role sync and third-party credentials, from MpayOverseaApi on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    private final SdkHarness sdk = new SdkHarness();
    /**
     * Holds each credential or auth-validity answer as text, one entry per call and in call order,
     * across all calls in a test; helpers note its size before a call and wait for it to grow.
     */
    private final List<String> answers = new ArrayList<>();
    /**
     * Bound to the same server as sdk; roleReports counts role reports under "uid/roleId" keys, as
     * the test checks with counts 1 and then 2.
     */
    private final RoleOrderServer roleOrders = RoleOrderServer.on(sdk.server);

    @After
    public void stop() {
        sdk.stop();
        // These static fields outlive the test, so they go back to the user id the LINE_GAME
        // success test expects and to no forced outcome.
        LGCoreLiteAPI.userId = "u10001";
        LGCoreLiteAPI.nextOutcome = null;
    }

    /**
     * A fresh registry for the game activity and APP_ID reads back what the SDK itself stored.
     */
    private ProviderRegistry registry() {
        return new ProviderRegistry(sdk.game, SdkHarness.APP_ID);
    }

    private MpayOverseaApi loggedIn(MpayOverseaApi api) throws Exception {
        // Disabling "google" makes login end as a guest, as MpayOverseaApiTest checks, so no
        // sign-in screen is needed.
        sdk.server.channelEnabled.put("google", false);
        api.login(sdk.callback);
        // This returns on any callback event, success or failure, without checking which one
        // arrived.
        sdk.runUntil(() -> sdk.callback.last() != null);
        return api;
    }

    private static HashMap<String, String> map(String... pairs) {
        HashMap<String, String> map = new HashMap<>();
        // Arguments alternate key, value, key, value; for example map("a", "1", "b", "2") gives
        // {a=1, b=2}, and an odd count throws on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    // The order ids of the queued receipts (read, then put back)
    private List<String> pending() {
        ReceiptProvider receipts = registry().getReceiptProvider();
        ArrayList<CachedItem> items = receipts.loadPending();
        // The loaded list is saved straight back, so polling this helper inside runUntil leaves
        // the queue holding the same items.
        receipts.savePending(items);
        List<String> ids = new ArrayList<>();
        for (CachedItem item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    // Sorted: the reports that two receipts start may reach the server in either order
    private List<String> uploaded() throws Exception {
        List<String> ids = new ArrayList<>();
        // Copying under the list's own lock keeps the copy consistent with any writer that also
        // locks it.
        synchronized (sdk.server.state.receipts) {
            for (JSONObject receipt : sdk.server.state.receipts) {
                // Each entry becomes "order_id/uid", for example "GPA.1/tx-1", where the uid is
                // the first argument passed to setReceiptInfo.
                ids.add(receipt.getJSONObject("receipt").getString("order_id") + "/" + receipt.getJSONObject("receipt").getString("uid"));
            }
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void receiptsAreUploadedOnceAndKeptWhenTheServerRefuses() throws Exception {
        MpayOverseaApi api = loggedIn(sdk.init());
        assertTrue(api.setReceiptInfo("tx-1", map("order_id", "GPA.1", "purchase_token", "pt-1")));
        assertTrue(api.setReceiptInfo("tx-2", map("order_id", "GPA.2", "purchase_token", "pt-2")));
        // Waiting for a count of 2 keeps the check below from reading a half-filled list.
        sdk.runUntil(() -> sdk.server.state.receipts.size() == 2);
        assertEquals(Arrays.asList("GPA.1/tx-1", "GPA.2/tx-2"), uploaded());

        // The RECEIPTS endpoint now answers with code 1 and the message "Refused"; the second
        // argument is the error code, as the 3001 case in MpayLoginManagerTest shows.
        sdk.server.failWith(RoleOrderServer.RECEIPTS, 1, "Refused");
        assertTrue(api.setReceiptInfo("tx-3", map("order_id", "GPA.3", "purchase_token", "pt-3")));
        sdk.runUntil(() -> !pending().isEmpty());
        // Only GPA.3 is queued, so the receipts the server accepted, GPA.1 and GPA.2, were not
        // kept.
        assertEquals(Arrays.asList("GPA.3"), pending());

        // The next start uploads what is still queued.
        sdk.server.clearOverrides();
        // A second init over the same storage is the start that sends whatever is still queued.
        sdk.init();
        sdk.runUntil(() -> sdk.server.state.receipts.size() == 3);
        // GPA.1 and GPA.2 still appear once each, so the restart resent only the queued receipt.
        assertEquals(Arrays.asList("GPA.1/tx-1", "GPA.2/tx-2", "GPA.3/tx-3"), uploaded());
        assertTrue(pending().isEmpty());
    }

    // With the server's debug mode on, each role sync ends in a dialog: "Role uploaded" when sent, "Role upload" when skipped
    private String syncRole(MpayOverseaApi api, String uid, HashMap<String, String> role) throws Exception {
        // Capturing the current dialog first lets the wait tell a new dialog apart from one that
        // an earlier sync left behind.
        Dialog before = ShadowDialog.getLatestDialog();
        api.syncRoleInfo(uid, role);
        sdk.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.netease_mpay_oversea__alert_message)).getText().toString();
        // Dismissing it here lets the next call's wait see a fresh dialog.
        dialog.dismiss();
        // Only the first line is kept; a message without a newline makes indexOf return -1 and
        // substring throw.
        return text.substring(0, text.indexOf('\n'));
    }

    @Test
    public void aRoleSyncReachesTheServerOnceForTheSameDataAndAgainAfterItChanges() throws Exception {
        // Debug mode makes each sync end in a dialog, which is what syncRole waits on.
        sdk.server.debugMode = true;
        MpayOverseaApi api = loggedIn(sdk.init());
        String uid = registry().getLoginProvider().getLoginInfo().uid;

        // This sync is for a uid other than the logged-in one and nothing waits on it; the roles
        // size of 1 below shows that it stored no role.
        api.syncRoleInfo("another-uid", map("role_id", "r1", "name", "Knight", "level", "10"));
        assertEquals("Role uploaded", syncRole(api, uid, map("role_id", "r1", "name", "Knight", "level", "10")));
        // The same data again is skipped, so the report count stays at 1.
        assertEquals("Role upload", syncRole(api, uid, map("role_id", "r1", "name", "Knight", "level", "10")));
        assertEquals(Integer.valueOf(1), roleOrders.roleReports.get(uid + "/r1"));
        assertEquals(1, sdk.server.state.roles.size());

        // Changing only the level from 10 to 11 is enough to send the role again.
        assertEquals("Role uploaded", syncRole(api, uid, map("role_id", "r1", "name", "Knight", "level", "11")));
        assertEquals(Integer.valueOf(2), roleOrders.roleReports.get(uid + "/r1"));
        assertEquals("11", sdk.server.state.roles.get(uid + "/r1").getString("level"));
    }

    private void credentials(MpayOverseaApi api, int type) throws Exception {
        int seen = answers.size();
        // The call must return true here; its answer arrives later through the callback.
        assertTrue(api.getThirdPartyCredentials(type, new SyncApiAuthCallback() {
            public void onSuccess(String uid, String token) {
                // A success is recorded as "uid token" and a failure as the bare code, so the two
                // are told apart by the space.
                answers.add(uid + " " + token);
            }

            public void onFailure(int code) {
                answers.add(String.valueOf(code));
            }
        }));
        sdk.runUntil(() -> answers.size() > seen);
    }

    private void authValid(MpayOverseaApi api, int type) throws Exception {
        int seen = answers.size();
        // The answer is recorded as status and validity joined by a space, for example "300 true".
        assertTrue(api.isThirdPartyAuthValid(type, (status, valid) -> answers.add(status + " " + valid)));
        sdk.runUntil(() -> answers.size() > seen);
    }

    private void lineGameLogin(MpayOverseaApi api) throws Exception {
        int seen = sdk.callback.events.size();
        api.channelLogin(User.LOGIN_TYPE_LINE_GAME, sdk.callback);
        // This waits for any callback event; the next assertion then catches a failure, because
        // the recorded user would not have the LINE_GAME type.
        sdk.runUntil(() -> sdk.callback.events.size() > seen);
        assertEquals(User.LOGIN_TYPE_LINE_GAME, sdk.callback.user.loginType);
    }

    @Test
    public void credentialsAfterALineGameLoginAnswerItsUidAndToken() throws Exception {
        MpayOverseaApi api = sdk.init();
        lineGameLogin(api);

        credentials(api, User.LOGIN_TYPE_LINE_GAME);
        authValid(api, User.LOGIN_TYPE_LINE_GAME);

        // The uid is followed by a token that starts with "u10001." (the uid and a dot), and the
        // answer is used as the failure message.
        assertTrue(answers.get(0), answers.get(0).startsWith("u10001 u10001."));
        assertEquals("300 true", answers.get(1));
    }

    @Test
    public void credentialsWithoutALineGameLoginAnswerTheFailureCode() throws Exception {
        MpayOverseaApi api = sdk.init();
        credentials(api, User.LOGIN_TYPE_LINE_GAME);
        authValid(api, User.LOGIN_TYPE_LINE_GAME);
        // The login only happens now, so the first two answers cover the case with no login at
        // all.
        lineGameLogin(api);
        // Asking with LOGIN_TYPE_LINE after a LINE_GAME login is a type mismatch and gives its own
        // code.
        credentials(api, User.LOGIN_TYPE_LINE);
        authValid(api, User.LOGIN_TYPE_LINE);
        // Another LINE user signed in on the device, a cancelled sign-in, or one that answers no token
        LGCoreLiteAPI.userId = "u20002";
        credentials(api, User.LOGIN_TYPE_LINE_GAME);
        authValid(api, User.LOGIN_TYPE_LINE_GAME);
        // nextOutcome forces the result of the next sign-in; stop() clears it.
        LGCoreLiteAPI.nextOutcome = "cancel";
        credentials(api, User.LOGIN_TYPE_LINE_GAME);
        LGCoreLiteAPI.nextOutcome = "no token";
        credentials(api, User.LOGIN_TYPE_LINE_GAME);

        // Each pair matches a step above, in order: no login gives 201 and "301 false", the wrong
        // type gives 202 and "302 false", another device user gives 203 and "303 false", and both
        // the cancelled sign-in and the one with no token give 204.
        assertEquals(Arrays.asList("201", "301 false", "202", "302 false", "203", "303 false", "204", "204"), answers);
    }
}
