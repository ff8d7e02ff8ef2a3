/*
 * Sets up the SDK settings for one player, then shows a banner and an offer-wall view, starts the
 * wall and incentive conversions, schedules the daily-active-user task and opens the profile page.
 * Every result goes through print, which writes to standard output and appends to printed, so
 * ExampleRunner can wait for printed to fill up. The settings are written first because DmmSdkCore
 * reads DmmSdk.getSettings each time it builds a host or consumer. With environment dev and mode
 * release, DmmSdkCore picks hosts with the dev- prefix.
 */
package com.galratix.asdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.galratix.asdk.api.DmmDauTimerTask;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.DxpIncentiveManager;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.api.ui.WebViewActivity;
import com.galratix.asdk.api.ui.view.DxpBannerView;
import com.galratix.asdk.api.ui.view.DxpOfferWallView;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.entity.DxpSetConversion;
import com.galratix.asdk.core.dxp.util.DxpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * An app's screen using the SDK: a banner, the offer-wall button, both conversions, the
 * daily-active-user ping and the profile page. It prints what each gives back.
 */
public class ExampleActivity extends Activity {
    /**
     * Public and filled only by print; the runner polls its size until three lines have been
     * recorded.
     */
    public final List<String> printed = new ArrayList<>();
    DxpBannerView banner;
    DxpOfferWallView offerWall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Environment and mode must both be set before any host is built. getHost checks the
        // sandbox modes first, so dev only chooses the host because the mode here is not a sandbox
        // mode.
        DmmSdk.getSettings().setEnvironment("dev");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setAppId("example_app");
        DmmSdk.getSettings().setUserId("player1");
        // what the login gave this player
        DmmSdk.getSettings().setUniqueId("player1-uid");
        DmmSdk.getSettings().setSecureId("player1-secid");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        banner = new DxpBannerView(this);
        offerWall = new DxpOfferWallView(this);
        layout.addView(banner);
        layout.addView(offerWall);
        setContentView(layout);

        DxpUtil.runWallConversion(this, new DxpUtil.WallConversionListener() {
            @Override
            public void onComplete(DxpSetConversion result) {
                print("wall conversion: " + (result == null ? "no invitation" : "configured " + result.isConfigured()));
            }

            @Override
            public void onFailure(DxpApiError error) {
                print("wall conversion failed: " + error.getErrorCode() + " " + error.getErrorMessage());
            }
        });
        DxpIncentiveManager.getInstance().runIncentiveConversion(this, null, new DxpIncentiveManager.DxpIncentiveListener() {
            @Override
            public void onComplete(String userId, String appId) {
                print("incentive conversion: invited by " + userId + " from " + appId);
            }

            @Override
            public void onFailure(DxpApiError error) {
                print("incentive conversion failed: " + error.getErrorCode());
            }

            @Override
            public void onNoConversion() {
                print("incentive conversion: no invitation");
            }
        });

        // A daemon timer with zero delay runs the task once, right away, on the timer's own thread
        // instead of the main thread, and it does not keep the process alive.
        new Timer(true).schedule(new DmmDauTimerTask(this, false), 0);

        // The listener is a static field of WebViewActivity, so it is set before the profile page
        // starts, and any later call replaces it for every page.
        WebViewActivity.setTaskEventListener((event, params) -> print("profile page event " + event));
        Intent intent = new Intent(this, DmmWebViewActivity.class);
        intent.putExtra(DmmWebViewActivity.KEY_PAGE, DmmWebViewActivity.PAGE_PROFILE);
        startActivity(intent);
    }

    void print(String line) {
        System.out.println(line);
        printed.add(line);
    }
}
