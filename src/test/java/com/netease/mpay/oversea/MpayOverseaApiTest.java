/*
 * Covers what init sets on SdkConfig and the basic login flows through MpayOverseaApi: a first
 * login creates a guest, and a repeat login or autoLogin refreshes the stored token. Assertions
 * compare the LoginInfo the SDK stored, read through sdk.stored(), with the server's users and
 * tokens maps.
 */
package com.netease.mpay.oversea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.netease.mpay.oversea.storage.ProviderRegistry;
import com.netease.mpay.oversea.storage.model.CachedItem;
import com.netease.mpay.oversea.storage.model.LoginInfo;
import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.SdkConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login SDK's first jobs, from MpayOverseaApi on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MpayOverseaApiTest {
    private final SdkHarness sdk = new SdkHarness();

    @After
    public void stop() {
        sdk.stop();
    }

    // The refresh path ends with a silent channel refresh (a guest login): wait until the client has stored its token
    private void waitForRefresh(String uid, int logins) throws Exception {
        // Both conditions must hold: the server counted the expected logins, and it maps the token
        // the client now holds to this uid. Reading the token before the client saved the new one
        // would fail the second condition.
        sdk.runUntil(() -> sdk.server.state.users.get(uid).getInt("logins") == logins
                && uid.equals(sdk.server.state.tokens.get(sdk.stored().accessToken)));
    }

    private void loginAsNewGuest(MpayOverseaApi api) throws Exception {
        sdk.server.channelEnabled.put("google", false);
        int seen = sdk.callback.events.size();
        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() > seen);
    }

    @Test
    public void initSetsTheHostsAndUsesAStoredSpeedTestedHost() {
        sdk.init();
        // The third and fourth constructor arguments of init land in testHost and currentHost;
        // activeHost is the server url that SdkHarness set.
        assertEquals("standin", SdkConfig.testHost);
        assertEquals("device-uuid-1", SdkConfig.currentHost);
        assertEquals(sdk.server.url(), SdkConfig.activeHost);

        CachedItem host = new CachedItem();
        host.id = "http://127.0.0.1:1";
        // The saved host takes over activeHost at the next init.
        new ProviderRegistry(sdk.game, SdkHarness.APP_ID).getHostProvider().save(host);
        sdk.init();
        assertEquals("http://127.0.0.1:1", SdkConfig.activeHost);
    }

    @Test
    public void loginWithNoAccountMakesAGuest() throws Exception {
        loginAsNewGuest(sdk.init());

        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertEquals(LoginType.GUEST, sdk.stored().channel);
        // The callback hands the stored loginName to the game as the user's token.
        assertEquals(sdk.stored().loginName, sdk.callback.user.token);
        assertEquals(User.LOGIN_TYPE_GUEST, sdk.callback.user.loginType);
        assertNotNull(sdk.server.state.users.get(sdk.stored().uid));
        // The server maps the stored access token to the stored uid, so the two sides agree.
        assertEquals(sdk.stored().uid, sdk.server.state.tokens.get(sdk.stored().accessToken));
    }

    @Test
    public void loginAgainRefreshesTheStoredToken() throws Exception {
        MpayOverseaApi api = sdk.init();
        loginAsNewGuest(api);
        LoginInfo first = sdk.stored();
        // Device time moves forward so that the repeat login is not throttled.
        sdk.later();

        api.login(sdk.callback);
        sdk.runUntil(() -> sdk.callback.events.size() == 2);
        // Waiting for a count of 3 logins, not only for the callback, makes the token checks below
        // see the refreshed token.
        waitForRefresh(first.uid, 3);

        assertEquals("success " + first.uid, sdk.callback.last());
        assertEquals(first.uid, sdk.stored().uid);
        assertNotEquals(first.accessToken, sdk.stored().accessToken);
        // The server dropped the old token, so only the new one is valid.
        assertNull(sdk.server.state.tokens.get(first.accessToken));
    }

    @Test
    public void autoLoginNeedsAStoredAccount() throws Exception {
        MpayOverseaApi api = sdk.init();
        api.autoLogin(sdk.callback);
        sdk.runUntil(() -> sdk.callback.last() != null);
        // The message after 1006 is empty, which is why the text ends with a space.
        assertEquals("failure 1006 ", sdk.callback.last());

        loginAsNewGuest(api);
        String token = sdk.stored().accessToken;
        sdk.later();
        api.autoLogin(sdk.callback);
        // Three events: the failure, the guest login and this autoLogin.
        sdk.runUntil(() -> sdk.callback.events.size() == 3);
        waitForRefresh(sdk.stored().uid, 3);
        assertEquals("success " + sdk.stored().uid, sdk.callback.last());
        assertNotEquals(token, sdk.stored().accessToken);
    }
}
