/*
 * Tests DmmDauTimerTask, the daily access ping sent to the StandInServer's app-access path, with
 * Util.isFirstBoot as the flag that stays true until a ping succeeds. Each test starts a fresh
 * server and sets app and user ids in the settings. It then calls run directly, so the request has
 * finished before the assertions read what the server received.
 */
package com.galratix.asdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galratix.asdk.core.util.Util;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DmmDauTimerTaskTest {
    private static final String PATH = "/freegame_app_access.php";
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.registerDauApp("app1");
        server.registerDauApp("app2");
        DmmSdk.getSettings().setAppId("app1");
        DmmSdk.getSettings().setUserId("user 1");
    }

    @Test
    public void pingsOncePerDay() {
        assertTrue(Util.isFirstBoot(context));
        new DmmDauTimerTask(context, false).run();
        assertFalse(Util.isFirstBoot(context));
        assertEquals(1, server.received(PATH).size());
        Map<String, String> query = server.received(PATH).get(0).query;
        assertEquals("user 1", query.get("user_id"));
        assertEquals("app1", query.get("app_id"));
        assertEquals("android_app", query.get("device"));
        // A false second argument sends no logtype parameter, while a true one sends
        // logtype=guest, as the next test shows.
        assertEquals(null, query.get("logtype"));

        DmmSdk.getSettings().setAppId("app2");
        new DmmDauTimerTask(context, false).run();
        new DmmDauTimerTask(context, true).run();
        // Once a ping has succeeded, neither a different app id nor the guest flag sends another
        // request.
        assertEquals(1, server.received(PATH).size());
    }

    @Test
    public void guestPingAndNothingWithoutIds() {
        DmmSdk.getSettings().setUserId("");
        new DmmDauTimerTask(context, true).run();
        DmmSdk.getSettings().setUserId("user2");
        DmmSdk.getSettings().setAppId(null);
        new DmmDauTimerTask(context, true).run();
        // An empty user id or a null app id each suppress the request and leave the first-boot
        // flag set.
        assertTrue(server.received(PATH).isEmpty());
        assertTrue(Util.isFirstBoot(context));

        DmmSdk.getSettings().setAppId("app2");
        new DmmDauTimerTask(context, true).run();
        assertEquals("guest", server.received(PATH).get(0).query.get("logtype"));
        assertFalse(Util.isFirstBoot(context));
    }

    @Test
    public void failedPingIsTriedAgainOnTheNextRun() {
        DmmSdk.getSettings().setAppId("unregistered");
        new DmmDauTimerTask(context, false).run();
        // The unregistered app's ping reaches the server but fails, so the flag stays set and the
        // next run sends it again.
        assertEquals(1, server.received(PATH).size());
        assertTrue(Util.isFirstBoot(context));

        server.registerDauApp("unregistered");
        new DmmDauTimerTask(context, false).run();
        assertEquals(2, server.received(PATH).size());
        assertFalse(Util.isFirstBoot(context));
    }
}
