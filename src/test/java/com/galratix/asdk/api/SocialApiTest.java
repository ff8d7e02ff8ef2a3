/*
 * Tests DmmMakeRequest end to end: it first fetches an ST from the StandInServer's user/st path,
 * then calls gadgets/makeRequest with that ST and an OAuth header. The gadget server forwards the
 * post data to the callback URL, which a JDK HttpServer serves here. Other tests cover the
 * 30-minute ST lifetime and AppStoreUtil reading the store app version from the server.
 */
package com.galratix.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.util.AppStoreUtil;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SocialApiTest {
    private StandInServer server;
    private HttpServer callback;
    private final List<String> posted = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        DmmSdk.getSettings().setEnvironment("dev");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setAppId("app1");
        DmmSdk.getSettings().setConsumerKey("key1");
        DmmSdk.getSettings().setConsumerSecret("secret1");
        DmmSdkCore.getSettings().setUniqueId("uid1");
        // An update time at the epoch makes the stored ST look expired, so the first request in
        // each test fetches one.
        DmmSdkCore.getSettings().setStUpdateTime(new Date(0));
        DmmSdkCore.getConsumer().setTokenWithSecret("token1", "tokenSecret1");
        // the game's own server, which the gadgets makeRequest posts to
        callback = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        callback.createContext("/callback", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            posted.add(body);
            // Echoes the raw body inside a JSON string, which works for the quote-free form bodies
            // these tests send.
            byte[] answer = ("{\"received\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        callback.start();
    }

    @After
    public void tearDown() {
        // stop(0) returns without waiting for open exchanges.
        callback.stop(0);
    }

    private DmmMakeResponse makeRequest(String... keyValues) throws Exception {
        // Arguments are read in pairs as key and value, and a LinkedHashMap keeps their order, so
        // score, 10, level, 2 is posted as score=10&level=2; an odd count throws at keyValues[i +
        // 1].
        HashMap<String, String> postData = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            postData.put(keyValues[i], keyValues[i + 1]);
        }
        DmmMakeRequest request = new DmmMakeRequest(DmmApi.getRequestApi());
        request.setCallbackUrl("http://localhost:" + callback.getAddress().getPort() + "/callback");
        request.setPostData(postData);
        // execute returns the gadget answer itself, so callers can read posted right after it.
        return request.execute(context);
    }

    @Test
    public void makeRequestFetchesStThenPostsThroughTheGadgetServer() throws Exception {
        DmmMakeResponse response = makeRequest("score", "10", "level", "2");
        assertEquals(200, response.getStatusCode());
        assertEquals("{\"received\":\"score=10&level=2\"}", response.getBody());
        assertEquals(List.of("score=10&level=2"), posted);

        List<StandInServer.Received> stCalls = server.received("/social/rest/user/st");
        assertEquals(1, stCalls.size());
        assertEquals("uid1", stCalls.get(0).query.get("exploit_id"));
        assertEquals("app1", stCalls.get(0).query.get("app_id"));
        StandInServer.Received gadget = server.received("/gadgets/makeRequest").get(0);
        // The gadget call carries the ST stored by the fetch and the request token set in setUp.
        assertEquals(DmmSdkCore.getSettings().getSt(), gadget.query.get("st"));
        assertEquals("token1", gadget.query.get("OAUTH_REQUEST_TOKEN"));
        assertTrue(gadget.authorization, gadget.authorization.startsWith("OAuth ")
                && gadget.authorization.contains("oauth_consumer_key=\"key1\"")
                && gadget.authorization.contains("oauth_token=\"token1\""));

        // a second request within 30 minutes reuses the ST
        assertEquals("{\"received\":\"\"}", makeRequest().getBody());
        assertEquals(1, server.received("/social/rest/user/st").size());
    }

    @Test
    public void stIsRenewedOnlyAfterThirtyMinutes() throws Exception {
        makeRequest("a", "1");
        String firstSt = DmmSdkCore.getSettings().getSt();
        // A token 29 minutes old is still used, so only the first request fetched one.
        DmmSdkCore.getSettings().setStUpdateTime(new Date(System.currentTimeMillis() - 29 * 60 * 1000));
        makeRequest("a", "2");
        assertEquals(1, server.received("/social/rest/user/st").size());

        // Set to 30 minutes (1,800,000 ms) before now; by the time the request checks it, the age
        // is at least that, so the ST is fetched again, replaced and stamped with the current
        // time.
        DmmSdkCore.getSettings().setStUpdateTime(new Date(System.currentTimeMillis() - 30 * 60 * 1000));
        assertEquals(200, makeRequest("a", "3").getStatusCode());
        assertEquals(2, server.received("/social/rest/user/st").size());
        assertNotEquals(firstSt, DmmSdkCore.getSettings().getSt());
        assertTrue(System.currentTimeMillis() - DmmSdkCore.getSettings().getStUpdateTime().getTime() < 60000);
        // All three bodies arrived, so the renewal did not cost a post.
        assertEquals(List.of("a=1", "a=2", "a=3"), posted);
    }

    @Test
    public void storeAppVersionComesFromTheServer() throws Exception {
        server.setVersion("appstore", "3.2.1");
        // Only the appstore entry is returned, and the version stored for app1 is ignored.
        server.setVersion("app1", "1.0.0");
        assertEquals("3.2.1", AppStoreUtil.requestStoreAppVersion(DmmApi.getBatchApi()).execute(context));
        server.setVersion("appstore", "3.3.0");
        assertEquals("3.3.0", AppStoreUtil.requestStoreAppVersion(DmmApi.getBatchApi()).execute(context));

        // After reset the server knows no versions and answers 404, which execute throws as
        // HttpResponseException.
        server.reset();
        try {
            AppStoreUtil.requestStoreAppVersion(DmmApi.getBatchApi()).execute(context);
            fail();
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
