/*
 * Drives ExampleActivity under Robolectric against StandInServer: it seeds three banners, an
 * invitation for player1 in example_app and a daily-active-user registration, then starts the
 * activity. It opens the profile activity from the intent the activity started and backs out of
 * it. It then waits for three printed lines and the end of first boot. Finally it gives window
 * focus, clicks the banner and the offer wall, and prints each intent they start.
 */
package com.galratix.asdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galratix.asdk.Await;
import com.galratix.asdk.R;
import com.galratix.asdk.api.ui.DmmWebViewActivity;
import com.galratix.asdk.core.util.Util;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Runs {@link ExampleActivity} under Robolectric, which stands for the device here, against the
 * stand-in server: the runner plays the user and the device, and prints what it sees.
 * {@code mvn -B -ntp -Pexample test}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start();
        server.addBanner("http://game.example/quest", 2);
        server.addBanner("http://game.example/racing", 2);
        server.addBanner("http://game.example/puzzle", 2);
        // The invited user and app match the userId and appId that ExampleActivity sets, so the
        // incentive conversion can find this invitation.
        server.addInvitation("friend1", "friend_app", "player1", "example_app");
        server.registerDauApp("example_app");

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        ShadowActivity shadowActivity = shadowOf(activity);

        DmmWebViewActivity profile = Robolectric.buildActivity(DmmWebViewActivity.class,
                shadowActivity.getNextStartedActivity()).setup().get();
        // WebViewActivity passes its WebView straight to setContentView, so it is the only child
        // of the content frame.
        WebView page = (WebView) ((ViewGroup) profile.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("profile page: " + profile.getTitle() + " at " + shadowOf(page).getLastLoadedUrl());
        profile.onBackPressed();

        Await.until(() -> activity.printed.size() == 3 && !Util.isFirstBoot(activity));
        System.out.println("daily-active-user ping recorded: " + server.received("/freegame_app_access.php").get(0).query);

        controller.windowFocusChanged(true);
        Await.until(() -> activity.banner.getVisibility() == View.VISIBLE);
        // Advances the main looper clock by 500 ms, so work posted with a delay of up to that runs
        // before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        activity.banner.findViewById(R.id.bannerImg).performClick();
        // A one-element array lets the lambda store the intent. getNextStartedActivity removes
        // what it returns, so the loop keeps polling until an intent appears.
        Intent[] started = new Intent[1];
        Await.until(() -> (started[0] = shadowActivity.getNextStartedActivity()) != null);
        System.out.println("banner click opens " + started[0].getDataString());

        activity.offerWall.performClick();
        System.out.println("offer wall opens " + shadowActivity.getNextStartedActivity().getComponent().getShortClassName());
    }
}
