package com.galratix.asdk.core.dxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.galratix.asdk.Await;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.entity.DxpSetConversion;
import com.galratix.asdk.core.dxp.util.DxpUtil;

import java.util.ArrayList;
import java.util.List;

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

    @Test
    public void wallConversion() {
        server.addInvitation("inviter1", "appA", "user1", "app1");
        server.addInvitation("inviter2", "appB", "user2", "app1");
        final List<Object> results = new ArrayList<>();
        DxpUtil.WallConversionListener listener = new DxpUtil.WallConversionListener() {
            @Override
            public void onComplete(DxpSetConversion result) {
                results.add(result == null ? "none" : result.isConfigured());
            }

            @Override
            public void onFailure(DxpApiError error) {
                results.add(error.getErrorCode());
            }
        };
        DmmSdk.getSettings().setUserId("user1");
        DxpUtil.runWallConversion(context, listener);
        Await.until(() -> results.size() == 1);
        assertEquals(true, results.get(0));
    }
}
