/*
 * Tests ServerApi.fetch over real HTTP against a test server started for each test instance. A
 * local Request subclass controls where fields go and returns the whole JSON reply, so tests see
 * exactly what the server sent. The other tests check the errors for a non-JSON body and an
 * unreachable host, and how BoundAccountsResponse handles a bound account entry that is null.
 */
package com.netease.mpay.oversea.task.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import com.netease.mpay.oversea.storage.model.LoginType;
import com.netease.mpay.oversea.support.SdkConfig;
import com.netease.mpay.oversea.task.modules.request.Request;
import com.netease.mpay.oversea.task.modules.request.UserInfoRequest;
import com.netease.mpay.oversea.task.modules.response.BoundAccountsResponse;
import com.netease.mpay.oversea.task.net.BasicNameValuePair;
import com.netease.mpay.oversea.task.net.FetchUrl;
import com.netease.mpay.oversea.task.net.NameValuePair;
import com.netease.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

/** ServerApi and Request over FetchUrl against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    private final StandInServer server = StandInServer.start();
    /**
     * The activity is built but not taken through its lifecycle; it serves only as the Context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @After
    public void stop() {
        server.stop();
    }

    // Sends game_id and uuid as datas (not query); answers the whole reply
    private static class EchoRequest extends Request<JSONObject> {
        private final String base;

        EchoRequest(String base, int method, String suffix) {
            super(method, suffix);
            this.base = base;
        }

        protected ArrayList<NameValuePair> getDatas(Context context) {
            ArrayList<NameValuePair> datas = new ArrayList<>();
            datas.add(new BasicNameValuePair("uuid", "u-1"));
            datas.add(new BasicNameValuePair("device_model", "Robo"));
            datas.add(new BasicNameValuePair("system_name", "Android"));
            return datas;
        }

        public HashMap<String, String> createHeaders(Context context) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            return headers;
        }

        public ArrayList<NameValuePair> createQueryDatas(Context context, String gameId) {
            ArrayList<NameValuePair> query = new ArrayList<>();
            query.add(new BasicNameValuePair("game_id", gameId));
            return query;
        }

        protected void filterApiError(FetchUrl.FetchUrlResponse resp) {
        }

        public String getURL() {
            // The URL is the given base plus the suffix kept by Request.
            return base + apiSuffix;
        }

        protected JSONObject parseContent(Context context, JSONObject content) {
            return content;
        }
    }

    @Test
    public void postSendsBodyAndGetCarriesDatasInQuery() throws Exception {
        ServerApi<JSONObject> api = new ServerApi<>(activity, "g1");
        // The first call uses method 1 and the second method 0; both must come back with the same
        // device id for uuid u-1.
        String id = api.fetch(new EchoRequest(server.url(), 1, "/api/devices/init")).getJSONObject("device").getString("id");
        // The same uuid as query fields of a GET reaches the same device
        String again = api.fetch(new EchoRequest(server.url(), 0, "/api/devices/init")).getJSONObject("device").getString("id");
        assertEquals(id, again);
    }

    @Test
    public void bodyNotJsonIsNetworkErrorCode10() {
        // Any path can be made to answer a raw body; an HTML body here must fail parsing as code
        // 10, counted as a network error.
        server.answerRaw("/api/games/config", "<html>gateway</html>");
        try {
            new ServerApi<JSONObject>(activity, "g1").fetch(new EchoRequest(server.url(), 0, "/api/games/config"));
            fail();
        } catch (ApiCallException e) {
            assertEquals(10, e.getError().code);
            assertTrue(e.getError().isNetError());
        }
    }

    @Test
    public void userInfoKeepsTheBoundAccountsAroundOneWithNoObject() throws Exception {
        // UserInfoRequest takes no base URL, so the static active host is pointed at the test
        // server first.
        SdkConfig.activeHost = server.url();
        // Key 1 maps to null and key 3 to an account; the response must skip the null entry,
        // report g10001 for GOOGLE, and keep only key 3 with its ids in accountsJson.
        server.answerRaw("/api/games/user/info", "{\"code\":0,\"user\":{\"bound_accounts\":{\"1\":null,\"3\":{\"nickname\":\"g10001\",\"ids\":[\"g10001\"]}}}}");
        BoundAccountsResponse info = (BoundAccountsResponse) new ServerApi<>(activity, "g1").fetch(new UserInfoRequest("d-1", "u-1", "t-1"));

        assertEquals("g10001", info.getBoundAccountName(LoginType.GOOGLE));
        assertEquals("{\"3\":[\"g10001\"]}", info.accountsJson);
    }

    @Test
    public void unreachableServerIsNetworkException() {
        // The URL is read before stopping, so the request goes to an address nothing answers; the
        // failure must be the network subclass of ApiCallException.
        String url = server.url();
        server.stop();
        try {
            new ServerApi<JSONObject>(activity, "g1").fetch(new EchoRequest(url, 0, "/api/games/config"));
            fail();
        } catch (ApiCallException e) {
            assertTrue(e instanceof ApiCallException.ApiNetworkException);
            assertTrue(e.getError().isNetError());
        }
    }
}
