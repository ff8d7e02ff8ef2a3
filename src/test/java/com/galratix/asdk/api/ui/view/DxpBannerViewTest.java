/*
 * Tests DxpBannerView against the StandInServer's banner endpoints. Gaining window focus fetches
 * banners, each shown banner is reported to api_show, and banners rotate after their show time
 * with half-second fades. A tap reports to api_click and opens the banner's URL, and the close
 * button hides the view. Network answers arrive on the main looper and are awaited with
 * Await.until, while idleFor moves the looper clock forward to run animation and timer steps.
 */
package com.galratix.asdk.api.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import com.galratix.asdk.Await;
import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.dxp.util.DxpUtil;
import com.galratix.asdk.core.util.AppStoreUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DxpBannerViewTest {
    private StandInServer server;
    private Activity activity;
    private DxpBannerView banner;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        DmmSdk.getSettings().setEnvironment("dev");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setAppId("app1");
        DmmSdk.getSettings().setUserId("user1");
        DmmSdk.getSettings().setAdult(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new DxpBannerView(activity);
        activity.setContentView(banner);
    }

    /**
     * Runs every main-looper task that falls due within the given span of virtual time.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsRotatesOpensAndCloses() {
        // Banner a's show time of 1 accounts for the 1000 ms in the first idleFor below.
        server.addBanner("http://game.example/a", 1);
        server.addBanner("http://game.example/b", 2);
        banner.onWindowFocusChanged(true);
        Await.until(() -> banner.getVisibility() == View.VISIBLE);
        Await.until(() -> ((ImageView) banner.findViewById(R.id.bannerImg)).getDrawable() != null);

        idleFor(500 + 1000 + 500); // fade-in, banner 0's show time, fade-out
        // A second show report means the view rotated to banner b.
        Await.until(() -> server.received("/api_show").size() == 2 && banner.getVisibility() == View.VISIBLE);

        idleFor(500);
        banner.findViewById(R.id.bannerImg).performClick();
        Await.until(() -> server.received("/api_click").size() == 1);
        // The click report names banner_id 1, and the opened URL is b's, the banner on screen
        // after rotation.
        assertEquals("1", server.received("/api_click").get(0).query.get("banner_id"));
        Intent intent = awaitStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://game.example/b", intent.getDataString());

        banner.findViewById(R.id.closeBtn).performClick();
        // Closing hides the view at once. Regaining focus and 30 s of looper time bring no new
        // show report, so a closed banner stays closed.
        assertEquals(View.GONE, banner.getVisibility());
        banner.onWindowFocusChanged(true);
        idleFor(30000);
        assertEquals(2, server.received("/api_show").size());
    }

    @Test
    public void errorAnswerStaysInvisibleAndRetriesAfterFiveSeconds() {
        // No banners are added, so the fetch gets an error answer.
        banner.onWindowFocusChanged(true);
        // the error answer schedules the retry on the main looper
        Await.until(() -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 5000);
        assertEquals(1, server.received("/api_show").size());
        // At 4900 ms no retry has gone out and the view is still invisible; 100 ms more reaches
        // 5000 ms and the second request goes out.
        idleFor(4900);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        assertEquals(1, server.received("/api_show").size());
        idleFor(100);
        Await.until(() -> server.received("/api_show").size() == 2);
        assertEquals(View.INVISIBLE, banner.getVisibility());
    }

    @Test
    public void clickAnsweredAfterCloseOpensTheClickedBanner() {
        // A show time of 60 keeps the view from rotating during the test.
        server.addBanner("http://game.example/a", 60);
        banner.onWindowFocusChanged(true);
        Await.until(() -> banner.getVisibility() == View.VISIBLE);
        idleFor(500);
        banner.findViewById(R.id.bannerImg).performClick();
        // Closing right after the tap does not cancel the pending click, and its answer still
        // opens the tapped banner.
        banner.findViewById(R.id.closeBtn).performClick();
        assertEquals("http://game.example/a", awaitStartedActivity().getDataString());
    }

    @Test
    public void failedClickReportShowsToastAndASecondTapReportsAgain() {
        server.addBanner("http://game.example/a", 60);
        banner.onWindowFocusChanged(true);
        Await.until(() -> banner.getVisibility() == View.VISIBLE);
        idleFor(500);
        server.reset(); // the server forgets the banner, so its click report answers NG
        // Each tap sends its own report and shows the same toast, and nothing opens, so one
        // failure does not block the next tap.
        for (int tap = 1; tap <= 2; tap++) {
            final int taps = tap;
            banner.findViewById(R.id.bannerImg).performClick();
            Await.until(() -> ShadowToast.shownToastCount() == taps);
            assertEquals(taps, server.received("/api_click").size());
            assertEquals("通信が不安定です。しばらく経ってから再度試して下さい。", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void storeRedirectGoesToStoreAppOrDownloadPage() {
        // A store-scheme link opens the general store page while the store app is missing. Once a
        // package named STORE_APP_NAME is installed, it opens the link itself; an ftp link starts
        // nothing.
        DxpUtil.forwardBannerItem(activity, "dmmgamestore://netgame/detail");
        assertEquals(AppStoreUtil.URL_GAME_STORE_GENERAL, shadowOf(activity).getNextStartedActivity().getDataString());

        PackageInfo store = new PackageInfo();
        store.packageName = AppStoreUtil.STORE_APP_NAME;
        shadowOf(activity.getPackageManager()).installPackage(store);
        DxpUtil.forwardBannerItem(activity, "dmmgamestore://netgame/detail");
        assertEquals("dmmgamestore://netgame/detail", shadowOf(activity).getNextStartedActivity().getDataString());

        DxpUtil.forwardBannerItem(activity, "ftp://game.example/a");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Intent awaitStartedActivity() {
        // getNextStartedActivity consumes the intent, so the lambda keeps the one it found in this
        // array.
        final Intent[] started = new Intent[1];
        Await.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }
}
