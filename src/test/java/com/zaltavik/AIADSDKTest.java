/*
 * Checks that AIADSDK events reach the collect API as JSON posts, and that nothing is sent without
 * a network or through AiadSdkWrapper in this setup. Each test starts StandInServer, which records
 * requests by path, and calls AIADSDK.init before any event. awaitEvents waits for the expected
 * number of requests on a path and parses their bodies, so the assertions run only after the
 * asynchronous sends arrive.
 */
package com.zaltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.galratix.asdk.Await;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AIADSDKTest {
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        AIADSDK.init(context);
    }

    private List<JsonObject> awaitEvents(String path, int count) {
        // The wait is for an exact count, so an extra request on the same path keeps the condition
        // false.
        Await.until(() -> server.received(path).size() == count);
        List<JsonObject> events = new ArrayList<>();
        for (StandInServer.Received received : server.received(path)) {
            events.add(JsonParser.parseString(received.body).getAsJsonObject());
        }
        return events;
    }

    @Test
    public void eventsReachTheCollectApi() {
        AIADSDK.boot(Arrays.asList(1L, 2L));
        AIADSDK.signUp(3L, "member-1");
        AIADSDK.spend(4L, "member-1", 500.0);
        AIADSDK.spend(5L, "member-2", 120.5);

        JsonObject boot = awaitEvents("/api/app/ev/boot", 1).get(0);
        // A boot sends its event ids as a JSON array and carries no member id; the advertising id
        // is enabled because AdvertisingIdClient reports tracking as not limited.
        assertEquals("[1,2]", boot.get("eventId").toString());
        assertEquals(AIADInstallation.id(context), boot.get("uuid").getAsString());
        assertEquals("1.0", boot.get("appVersion").getAsString());
        assertEquals(BuildConfig.SDK_VERSION, boot.get("sdkVersion").getAsString());
        assertFalse(boot.get("advertisingIdentifier").getAsString().isEmpty());
        assertTrue(boot.get("advertisingIdentifierEnable").getAsBoolean());
        assertFalse(boot.has("memberId"));

        JsonObject signUp = awaitEvents("/api/app/ev/sign_up", 1).get(0);
        assertEquals(3, signUp.get("eventId").getAsLong());
        assertEquals("member-1", signUp.get("memberId").getAsString());
        // Every event shares the installation uuid and the advertising id, while each gets its own
        // id.
        assertEquals(boot.get("uuid"), signUp.get("uuid"));
        assertEquals(boot.get("advertisingIdentifier"), signUp.get("advertisingIdentifier"));
        assertFalse(boot.get("id").equals(signUp.get("id")));

        // The received list holds the two spends in sending order, each with its own member and
        // amount.
        List<JsonObject> spends = awaitEvents("/api/app/ev/spend", 2);
        assertEquals(4, spends.get(0).get("eventId").getAsLong());
        assertEquals(500.0, spends.get(0).get("amount").getAsDouble(), 0);
        assertEquals("member-2", spends.get(1).get("memberId").getAsString());
        assertEquals(120.5, spends.get(1).get("amount").getAsDouble(), 0);
    }

    @Test
    public void nothingIsSentWithoutNetwork() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, dispatchPost returns null instead of sending.
        shadowOf(cm).setActiveNetworkInfo(null);
        String json = AIADUtil.createPostParameter(context, 3L, null).toString();
        assertNull(HttpDispatcher.dispatchPost(context, "/sign_up", json));
        assertTrue(server.received("/api/app/ev/sign_up").isEmpty());
    }

    @Test
    public void wrapperSendsNothing() {
        AiadSdkWrapper.clearInstance();
        DmmSdk.getSettings().setFirstBootEventIds(Collections.emptyList());
        DmmSdk.getSettings().setBootEventIds(Collections.emptyList());
        DmmSdk.getSettings().setSignUpEventIds(Collections.emptyList());
        DmmSdk.getSettings().setSpendEventIds(Collections.emptyList());
        // with no event id set, firstBoot and boot return before reaching any instance
        AiadSdkWrapper.firstBoot();
        AiadSdkWrapper.boot();

        // With prod, release and event ids set, the wrapper is initialized and called, yet the
        // checks below expect no sign-up or spend to arrive.
        DmmSdk.getSettings().setEnvironment("prod");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setBootEventIds(Arrays.asList(7L));
        DmmSdk.getSettings().setSignUpEventIds(Arrays.asList(8L));
        DmmSdk.getSettings().setSpendEventIds(Arrays.asList(9L));
        AiadSdkWrapper.init(context);
        AiadSdkWrapper.firstBoot();
        AiadSdkWrapper.boot();
        AiadSdkWrapper.signUp("member-1");
        AiadSdkWrapper.spend(300.0);

        // The direct boot serves as a marker: waiting for exactly one boot also shows that the
        // wrapper's boot did not arrive, and the empty checks follow.
        AIADSDK.boot(Arrays.asList(1L));
        awaitEvents("/api/app/ev/boot", 1);
        assertTrue(server.received("/api/app/ev/sign_up").isEmpty());
        assertTrue(server.received("/api/app/ev/spend").isEmpty());
    }
}
