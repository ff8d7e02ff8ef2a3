/*
 * Checks how the offer-wall button opens the wall, and how the wall's WebView client routes links.
 * The button's showType picks the path. Without it, a click starts DxpWebViewActivity, whose
 * WebView loads a URL built from the SDK settings. With the dialog type, a click shows a
 * DxpOfferWallDialog fragment on a FragmentActivity and an AlertDialog on a plain Activity. The
 * link test hands the client its cookies through onPageFinished, then asks which URLs leave the
 * WebView.
 */
package com.galratix.asdk.core.dxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.asdk.R;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.ui.view.DxpOfferWallView;
import com.galratix.asdk.core.dxp.util.DxpUtil;
import com.galratix.asdk.core.dxp.view.DxpOfferWallDialog;
import com.galratix.asdk.core.dxp.view.DxpWebViewActivity;
import com.galratix.asdk.core.util.AppStoreUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {

    @Before
    public void setUp() {
        // These settings are what the expected wall URL carries: dev with release gives the devph2
        // host, and app1 and user1 fill app_id_from and user_id.
        DmmSdk.getSettings().setEnvironment("dev");
        DmmSdk.getSettings().setDevelopmentMode("release");
        DmmSdk.getSettings().setAppId("app1");
        DmmSdk.getSettings().setUserId("user1");
        DmmSdk.getSettings().setAdult(false);
    }

    /**
     * Going through createView, as inflation from a layout does, lets the view read the given
     * attributes in its constructor; the null prefix means the class name is used as it is.
     */
    private static DxpOfferWallView inflate(Activity activity, AttributeSet attrs) throws Exception {
        return (DxpOfferWallView) activity.getLayoutInflater().createView(activity, DxpOfferWallView.class.getName(), null, attrs);
    }

    @Test
    public void windowTypeOpensOfferWallActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a layout's DxpOfferWallView without showType
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.contentDescription, "wall").build();
        DxpOfferWallView button = inflate(activity, attrs);
        // A click leaves the button disabled; the assertions show it enabled again only after the
        // main looper is idled for 1000 ms.
        button.performClick();
        assertFalse(button.isEnabled());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DxpWebViewActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(button.isEnabled());

        DxpWebViewActivity wall = Robolectric.buildActivity(DxpWebViewActivity.class, started).setup().get();
        // The WebView is reached as the first child of the first child of the content view, so a
        // change in the activity's view nesting breaks this lookup.
        WebView webView = (WebView) ((ViewGroup) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals("http://devph2-dxp.example/offerwall?app_id_from=app1&user_id=user1&device=android_app",
                shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void dialogTypeShowsDialog() throws Exception {
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.showType, "1").build();
        inflate(fragmentActivity, attrs).performClick();
        // The fragment transaction commits on the main looper, so the looper must be idled before
        // the fragment can be found by its "offerWall" tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragmentActivity.getSupportFragmentManager().findFragmentByTag("offerWall") instanceof DxpOfferWallDialog);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built in code on a plain Activity rather than a FragmentActivity, the same dialog type
        // shows an AlertDialog instead of the fragment.
        DxpOfferWallView button = new DxpOfferWallView(activity);
        button.setShowType(DxpOfferWallView.SHOW_TYPE_DIALOG);
        button.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void offerWallClientKeepsClickUrlAndOpensFormatAndStoreUrlsOutside() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        DxpUtil.setDxpWebViewClient(activity, webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String wallUrl = "http://devph2-dxp.example/offerwall";
        // format_value holds a URL-encoded, comma-separated list of hosts, and ex_format_value
        // holds a second list; both are set before onPageFinished, where the client picks them up.
        CookieManager.getInstance().setCookie(wallUrl, "format_value=play.example%2Cgames.example");
        CookieManager.getInstance().setCookie(wallUrl, "ex_format_value=extra.example");
        client.onPageFinished(webView, wallUrl);

        // false means the WebView loads the URL itself. A click URL on the wall host stays inside
        // even though its query names a listed host, and so does an unrelated host; no activity
        // starts for either.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://devph2-dxp.example/offerwall/click?id=play.example"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://other.example/page"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A host from either cookie list returns true and starts an activity whose data is the
        // unchanged URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://games.example/app/1"));
        assertEquals("http://games.example/app/1", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://extra.example/app/2"));
        assertEquals("http://extra.example/app/2", shadowOf(activity).getNextStartedActivity().getDataString());

        // The game-store scheme is sent to the general store URL. Here the store app is not
        // registered and adult is false, which AppStoreUtilTest shows leads to that page.
        assertTrue(client.shouldOverrideUrlLoading(webView, "dmmgamestore://netgame/detail"));
        assertEquals(AppStoreUtil.URL_GAME_STORE_GENERAL, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
