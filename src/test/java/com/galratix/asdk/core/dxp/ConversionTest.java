/*
 * Tests invitation conversions against the StandInServer: DxpUtil.runWallConversion,
 * DxpIncentiveManager.runIncentiveConversion, the cache of DxpGetConversionConnection and the
 * guard against an empty user id. Every listener callback adds one entry to results. The run
 * helpers clear it, set the user id, start the call and wait with Await.until for that single
 * entry. addInvitation takes the inviter, the inviter's app, the invited user and the invited app,
 * as the incentive answers show.
 */
package com.galratix.asdk.core.dxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.galratix.asdk.Await;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DxpIncentiveManager;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.connection.DxpGetConversionConnection;
import com.galratix.asdk.core.dxp.connection.DxpListener;
import com.galratix.asdk.core.dxp.entity.DxpConversion;
import com.galratix.asdk.core.dxp.entity.DxpSetConversion;
import com.galratix.asdk.core.dxp.util.DxpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {
    private StandInServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        DmmSdk.getSettings().setEnvironment("dev");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setAppId("app1");
    }

    private final List<Object> results = new ArrayList<>();

    private final DxpUtil.WallConversionListener wallListener = new DxpUtil.WallConversionListener() {
        @Override
        public void onComplete(DxpSetConversion result) {
            // A null result is recorded as none; otherwise the entry is whether the result is
            // configured.
            results.add(result == null ? "none" : result.isConfigured());
        }

        @Override
        public void onFailure(DxpApiError error) {
            results.add(error.getErrorCode() + " " + error.getErrorMessage());
        }
    };

    private final DxpIncentiveManager.DxpIncentiveListener incentiveListener = new DxpIncentiveManager.DxpIncentiveListener() {
        @Override
        public void onComplete(String userId, String appId) {
            results.add(userId + "/" + appId);
        }

        @Override
        public void onFailure(DxpApiError error) {
            results.add(error.getErrorCode());
        }

        @Override
        public void onNoConversion() {
            results.add("none");
        }
    };

    private Object runWall(String userId) {
        DmmSdk.getSettings().setUserId(userId);
        // Cleared before the call, so the wait for size 1 sees only this call's answer.
        results.clear();
        DxpUtil.runWallConversion(context, wallListener);
        Await.until(() -> results.size() == 1);
        return results.get(0);
    }

    private Object runIncentive(String userId, String fromAppId) {
        DmmSdk.getSettings().setUserId(userId);
        results.clear();
        DxpIncentiveManager.getInstance().runIncentiveConversion(context, fromAppId, incentiveListener);
        Await.until(() -> results.size() == 1);
        return results.get(0);
    }

    @Test
    public void wallConversion() {
        server.addInvitation("inviter1", "appA", "user1", "app1");
        server.addInvitation("inviter2", "appB", "user2", "app1");
        // Users with an invitation to app1 complete with a configured result, and a user with none
        // completes with null.
        assertEquals(true, runWall("user1"));
        assertEquals(true, runWall("user2"));
        assertEquals("none", runWall("user3"));
        // any other error, here the invitation already converted, reaches onFailure
        assertEquals("903002 already converted", runWall("user1"));
    }

    @Test
    public void incentiveConversion() {
        server.addInvitation("inviter1", "appA", "user1", "app1");
        server.addInvitation("inviter2", "appB", "user2", "app1");
        // Each completion passes the inviter and the inviter's app.
        assertEquals("inviter1/appA", runIncentive("user1", "appA"));
        assertEquals("inviter2/appB", runIncentive("user2", "appB"));
        // A user with no invitation gets onNoConversion.
        assertEquals("none", runIncentive("user3", "appC"));
        // A second incentive run for the already converted user2 fails with error code 904002.
        assertEquals(904002, runIncentive("user2", "appB"));
    }

    @Test
    public void cachedCallsForOtherParamsAreNotServedEachOthersAnswer() {
        server.addInvitation("inviter1", "appA", "user1", "app1");
        server.addInvitation("inviter2", "appB", "user2", "app1");
        DxpListener<DxpConversion> listener = new DxpListener<DxpConversion>() {
            @Override
            public void onResponse(DxpConversion response) {
                results.add(response.getConversionId());
            }

            @Override
            public void onErrorResponse(DxpApiError error) {
                results.add(error.getErrorCode());
            }
        };
        // The calls run for user1, user2 and user1 with caching on. The second answer differs from
        // the first, the third equals the first, and only two requests reach the server, so the
        // cache keys on the params.
        for (String userId : new String[] {"user1", "user2", "user1"}) {
            Map<String, String> params = new HashMap<>();
            params.put("user_id", userId);
            params.put("app_id", "app1");
            // Captured before the call because the lambda needs a fixed value to compare against.
            int count = results.size();
            new DxpGetConversionConnection<>(context, params, DxpConversion.class, listener).connection(true, 0);
            Await.until(() -> results.size() == count + 1);
        }
        assertNotEquals(results.get(0), results.get(1));
        assertEquals(results.get(0), results.get(2));
        assertEquals(2, server.received("/get_conversion").size());
    }

    @Test
    public void emptyUserIdSendsNothing() throws Exception {
        // An invitation exists for the empty id, so an empty result shows that the guard held
        // rather than that data was missing.
        server.addInvitation("inviter1", "appA", "", "app1");
        DmmSdk.getSettings().setUserId("");
        results.clear();
        DxpUtil.runWallConversion(context, wallListener);
        DxpIncentiveManager.getInstance().runIncentiveConversion(context, null, incentiveListener);
        // Gives any background work time to post an answer and then runs it, so an empty list
        // means neither listener was called and no request went out.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertTrue(server.received("/get_conversion").isEmpty());
    }
}
