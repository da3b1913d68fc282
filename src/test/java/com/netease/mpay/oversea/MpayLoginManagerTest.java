/*
 * Checks the steps the SDK runs before an action: registering the device, fetching and caching the
 * game config, picking a host by speed test, and carrying server error codes or unreadable or
 * missing responses to the caller. Tests drive these through MpayOverseaApi or by running a
 * UserInfoTask directly. They read the results from the server's state, the stored providers, the
 * MpayLoginManager singleton and the screens that SdkHarness started. A network failure shows up
 * as an MpayActivity screen whose intent carries the error, and assertNetworkErrorDialog reads it.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.ServerApiCallback;
import com.netease.mpay.oversea.task.UserInfoTask;
import com.netease.mpay.oversea.task.handlers.MpayActivity;
import com.netease.mpay.oversea.task.modules.ApiError;
import com.netease.mpay.oversea.task.modules.response.LoginButtonsResponse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MpayLoginManager and the tasks before every action: device, game config, hosts, server errors. */
@RunWith(RobolectricTestRunner.class)
public class MpayLoginManagerTest {
    private final SdkHarness sdk = new SdkHarness();

    @After
    public void stop() {
        // stop() also resets the MpayLoginManager singleton, so a cached config does not leak into
        // the next test.
        sdk.stop();
    }

    private ProviderRegistry providers() {
        return new ProviderRegistry(sdk.game, SdkHarness.APP_ID);
    }

    private void guestLogin(MpayOverseaApi api) throws Exception {
        int seen = sdk.callback.events.size();
        api.login(sdk.callback);
        // This waits for exactly one new event of either kind; callers check which kind it was.
        sdk.runUntil(() -> sdk.callback.events.size() > seen);
    }

    @Test
    public void registersTheDeviceAndParsesAndCachesTheGameConfig() throws Exception {
        // With "google" disabled, login goes the guest way without a sign-in screen.
        sdk.server.channelEnabled.put("google", false);
        sdk.server.channelEnabled.put("twitter", false);
        MpayOverseaApi api = sdk.init();
        guestLogin(api);

        JSONObject device = sdk.server.state.devices.values().iterator().next();
        // The id the server gave the device is the key the SDK stored in its device record.
        assertEquals(device.getString("id"), providers().getDeviceProvider().getRecord().key);
        // The manager keeps the parsed config after the first action, and the checks below read it
        // from there.
        LoginButtonsResponse buttons = MpayLoginManager.getInstance().getLoginResponse();
        assertFalse(buttons.isAccountBound(LoginType.TWITTER));
        assertTrue(buttons.isAccountBound(LoginType.FACEBOOK));
        assertEquals(sdk.server.url() + "/steam/" + SdkHarness.APP_ID, buttons.getSteamId());
        assertTrue(buttons.pendingAccounts.contains("127.0.0.1"));

        // The next action runs on the cached config, so a config the server no longer serves does not matter.
        sdk.server.failWith("/api/games/config", 5, "config gone");
        // Device time moves forward so that the second login is not throttled as a repeat of the
        // first.
        sdk.later();
        guestLogin(api);
        // The login still succeeds while the config endpoint fails, which shows that the cached
        // config was used.
        assertTrue(sdk.callback.last().startsWith("success "));
        // There is still one device record, so the second action did not register the device
        // again.
        assertEquals(1, sdk.server.state.devices.size());
    }

    @Test
    public void speedTestStoresTheFastestDomainAndMakesItActive() throws Exception {
        sdk.server.channelEnabled.put("google", false);
        // The domain called slow is given 400 and the one called fast is given 0.
        String slow = sdk.server.addDomain(400);
        String fast = sdk.server.addDomain(0);
        guestLogin(sdk.init());

        // The speed test finishes after the login callback, so the test waits until the fast
        // domain becomes the active host.
        sdk.runUntil(() -> fast.equals(SdkConfig.activeHost));
        CachedItem stored = providers().getHostProvider().load();
        assertEquals(fast, stored.id);
        // The stored timestamp is later than now, so it cannot be the time at which the record was
        // saved.
        assertTrue(stored.timestamp > System.currentTimeMillis());
        assertFalse(slow.equals(stored.id));
    }

    @Test
    public void aServerErrorCodeReachesTheCallerWithItsMessage() throws Exception {
        sdk.init();
        sdk.server.failWith("/api/games/config", 3001, "Server under maintenance");
        // One-element arrays let the anonymous callback hand its results to the test method.
        final int[] code = {0};
        final ApiError[] error = {null};
        // The task runs on its own, outside any API call, so the failure arrives here untouched.
        new UserInfoTask(sdk.game, SdkHarness.APP_ID, true, null, new ServerApiCallback<LoginButtonsResponse>() {
            public void onSuccess(LoginButtonsResponse response) {
            }

            public void onFailure(int c, ApiError e) {
                code[0] = c;
                error[0] = e;
            }
        }).execute();
        // The wait is on the error rather than the code, because the code could legitimately stay
        // 0.
        sdk.runUntil(() -> error[0] != null);
        assertEquals(3001, code[0]);
        assertEquals("Server under maintenance", error[0].reason);
    }

    @Test
    public void aBodyThatIsNotJsonOrNoServerIsTheNetworkErrorPath() throws Exception {
        // The server's own url is stored as the speed-tested host, so the test can check that the
        // failure below removes it.
        CachedItem host = new CachedItem();
        host.id = sdk.server.url();
        providers().getHostProvider().save(host);
        MpayOverseaApi api = sdk.init();
        // The config endpoint answers with a body that is not JSON.
        sdk.server.answerRaw("/api/games/config", "<html>502 Bad Gateway</html>");
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.lastScreen(MpayActivity.class) != null);

        assertNetworkErrorDialog();
        // The failure deletes the stored host and sets activeHost back to defaultHost, which
        // SdkHarness set to the server url.
        assertNull(providers().getHostProvider().load());
        assertEquals(SdkConfig.defaultHost, SdkConfig.activeHost);

        String url = sdk.server.url();
        sdk.server.stop();
        // With the server stopped, activeHost points back at its url, so the request finds nothing
        // listening.
        SdkConfig.activeHost = url;
        sdk.later();
        api.login(sdk.callback);
        // A second screen means a second MpayActivity, raised this time because the server is
        // down.
        sdk.runUntil(() -> sdk.screens.size() == 2);
        assertNetworkErrorDialog();
    }

    private void assertNetworkErrorDialog() {
        Intent intent = sdk.lastScreen(MpayActivity.class).getIntent();
        // Both cases must give launch type 4, error code 1001 and an ApiError whose isNetError()
        // is true.
        assertEquals(4, intent.getIntExtra("launch_type", -1));
        assertEquals(1001, intent.getIntExtra("error_code", -1));
        assertTrue(((ApiError) intent.getSerializableExtra("api_error")).isNetError());
    }
}
