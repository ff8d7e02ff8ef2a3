/*
 * Tests DmmWebViewActivity under Robolectric. The page number in the intent picks the title and
 * URL, login state becomes cookies, the dmm JavaScript bridge handles close and setUserId, and
 * links, load errors and back are routed. A static task-event listener records every event code
 * with its params; in these tests a successful close gives 258, a cancel or back gives 259, and
 * failures give 260. Activities are started through setup(), so each page has loaded before the
 * test looks at it.
 */
package com.galratix.asdk.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.core.DmmSdkCore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmmWebViewActivityTest {
    private final List<Integer> events = new ArrayList<>();
    private final List<Map<String, Object>> eventParams = new ArrayList<>();

    @Before
    public void setUp() {
        // In sandbox mode the pages load from the sbx host; loginStateSetsCookiesOrDispatchesError
        // switches to release to reach the plain host.
        DmmSdk.getSettings().setEnvironment("prod");
        DmmSdk.getSettings().setDevelopmentMode("sandbox");
        DmmSdkCore.getSettings().setUniqueId("uid1");
        DmmSdkCore.getSettings().setSecureId("sec1");
        // The listener is static, so each test sets it again to point at this instance's lists.
        WebViewActivity.setTaskEventListener((event, params) -> {
            events.add(event);
            eventParams.add(params);
        });
    }

    private static DmmWebViewActivity start(int page, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DmmWebViewActivity.class);
        intent.putExtra(DmmWebViewActivity.KEY_PAGE, page);
        if (url != null) {
            intent.putExtra(DmmWebViewActivity.KEY_URL, url);
        }
        return Robolectric.buildActivity(DmmWebViewActivity.class, intent).setup().get();
    }

    private static String loadedUrl(DmmWebViewActivity activity) {
        // The URL last passed to loadUrl, as recorded by the shadow; nothing is fetched.
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private static void bridge(DmmWebViewActivity activity, String command, String json) {
        // Calls the object registered as dmm directly, the same entry point that page script would
        // use.
        DmmJavascriptInterface dmm = (DmmJavascriptInterface) shadowOf(activity.getWebView()).getJavascriptInterface("dmm");
        dmm.executeCommand(command, json);
    }

    @Test
    public void eachPageShowsItsTitleAndLoadsItsUrl() {
        int[] pages = {DmmWebViewActivity.PAGE_PROFILE, DmmWebViewActivity.PAGE_SUPPORT, DmmWebViewActivity.PAGE_INQUIRY,
                DmmWebViewActivity.PAGE_SETTING, DmmWebViewActivity.PAGE_INVITE, DmmWebViewActivity.PAGE_POINT};
        String[] names = {"profile", "support", "inquiry", "setting", "invite", "point"};
        String[] titles = {"プロフィール", "サポート", "お問い合わせ", "設定", "招待", "ポイント"};
        // pages, names and titles line up by index, and each page builds its URL from its path
        // name.
        for (int i = 0; i < pages.length; i++) {
            DmmWebViewActivity activity = start(pages[i], null);
            assertEquals(titles[i], activity.getTitle());
            assertEquals("https://sbx-sp.service.example/netgame/app/" + names[i], loadedUrl(activity));
        }
        // The payment page loads the URL passed in the intent instead of a built one.
        DmmWebViewActivity payment = start(DmmWebViewActivity.PAGE_PAYMENT, "https://pay.example/p/1");
        assertEquals("決済", payment.getTitle());
        assertEquals("https://pay.example/p/1", loadedUrl(payment));
        assertTrue(events.isEmpty());

        // A page number the activity does not handle finishes it and reports one 260 event with a
        // RuntimeException under __EXCEPTION.
        DmmWebViewActivity unknown = start(0x0999, null);
        assertTrue(unknown.isFinishing());
        assertEquals(Arrays.asList(260), events);
        assertTrue(eventParams.get(0).get("__EXCEPTION") instanceof RuntimeException);
    }

    @Test
    public void loginStateSetsCookiesOrDispatchesError() {
        CookieManager cookies = CookieManager.getInstance();
        start(DmmWebViewActivity.PAGE_PROFILE, null);
        // In sandbox mode the secure id goes into a single DVAL cookie.
        assertEquals("DVAL=sec1", cookies.getCookie("https://sbx-sp.service.example/netgame/app/profile"));

        DmmSdk.getSettings().setDevelopmentMode("release");
        start(DmmWebViewActivity.PAGE_SETTING, null);
        String cookie = cookies.getCookie("https://sp.service.example/netgame/app/setting");
        // In release mode the secure id and the unique id become secid and dmm_app_uid cookies,
        // with no DVAL.
        assertTrue(cookie, cookie.contains("secid=sec1") && cookie.contains("dmm_app_uid=uid1") && !cookie.contains("DVAL"));
        assertTrue(events.isEmpty());

        DmmSdkCore.getSettings().setSecureId(null);
        // Without a secure id the cookie step fails and a 260 event carries the exception, yet the
        // page still loads.
        DmmWebViewActivity failed = start(DmmWebViewActivity.PAGE_SETTING, null);
        assertEquals(Arrays.asList(260), events);
        assertTrue(eventParams.get(0).get("__EXCEPTION") instanceof Exception);
        assertEquals("https://sp.service.example/netgame/app/setting", loadedUrl(failed));
    }

    @Test
    public void closeCommandFinishesWithResult() {
        DmmWebViewActivity payment = start(DmmWebViewActivity.PAGE_PAYMENT, "https://pay.example/p/1");
        // ok closes with RESULT_OK and event 258, passing payment_id as __RESULT.
        bridge(payment, "close", "{\"response_code\":\"ok\",\"payment_id\":\"pay-42\"}");
        assertTrue(payment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        assertEquals(Arrays.asList(258), events);
        assertEquals("pay-42", eventParams.get(0).get("__RESULT"));

        DmmWebViewActivity invite = start(DmmWebViewActivity.PAGE_INVITE, null);
        // cancel gives RESULT_CANCELED and 259, passing the recipientIds array as a list.
        bridge(invite, "close", "{\"response_code\":\"cancel\",\"recipientIds\":[\"u2\",\"u3\"]}");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(invite).getResultCode());
        assertEquals(259, (int) events.get(1));
        assertEquals(Arrays.asList("u2", "u3"), eventParams.get(1).get("__RESULT"));

        // ng and error both close with RESULT_CANCELED and each add a 260 event.
        for (String code : new String[] {"ng", "error"}) {
            DmmWebViewActivity support = start(DmmWebViewActivity.PAGE_SUPPORT, null);
            bridge(support, "close", "{\"response_code\":\"" + code + "\"}");
            assertEquals(Activity.RESULT_CANCELED, shadowOf(support).getResultCode());
            assertTrue(support.isFinishing());
        }
        assertEquals(Arrays.asList(258, 259, 260, 260), events);

        // a profile page closed with no response code, or a null one, still ends with RESULT_OK and no event
        for (String json : new String[] {"{}", "{\"response_code\":null}"}) {
            DmmWebViewActivity profile = start(DmmWebViewActivity.PAGE_PROFILE, null);
            bridge(profile, "close", json);
            assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
            assertTrue(profile.isFinishing());
        }
        // Still the four events from above, so the two profile closes added none.
        assertEquals(4, events.size());
    }

    @Test
    public void setUserIdSignsUpAndClearsTheWebView() throws InterruptedException {
        // The sign-up event ids and AiadSdkWrapper are set up before the page sends its user id.
        DmmSdk.getSettings().setSignUpEventIds(Arrays.asList(11L, 12L));
        AiadSdkWrapper.init(RuntimeEnvironment.getApplication());
        DmmWebViewActivity activity = start(DmmWebViewActivity.PAGE_PROFILE, null);
        // the page's bridge calls come on a thread of their own; the WebView is only touched on the UI thread
        Thread page = new Thread(() -> bridge(activity, "setUserId", "{\"user_id\":\"member-1\"}"));
        page.start();
        page.join();
        // Right after the bridge thread ends nothing is cleared yet, because the clearing was
        // posted to the main looper; idling runs it.
        assertFalse(shadowOf(activity.getWebView()).wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(activity.getWebView()).wasClearHistoryCalled());
        assertTrue(shadowOf(activity.getWebView()).wasClearCacheCalled());
        // The activity stays open after setUserId.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksErrorsAndBack() {
        DmmWebViewActivity activity = start(DmmWebViewActivity.PAGE_SUPPORT, null);
        WebView webView = activity.getWebView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String page = loadedUrl(activity);

        // These four fixed links, the last with the app id appended, are taken over.
        // shouldOverrideUrlLoading returns true and starts an ACTION_VIEW intent for the same URL,
        // leaving the WebView on its page.
        for (String url : new String[] {DmmWebViewActivity.URL_PRIVACY, DmmWebViewActivity.URL_SUPPORT,
                DmmWebViewActivity.URL_ONLINEGAME_SERVICE, DmmWebViewActivity.URL_LEGALCOMMERCE_COM + "app1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertEquals(page, loadedUrl(activity));

        // Any other URL loads inside the WebView and starts no activity.
        client.shouldOverrideUrlLoading(webView, "https://sbx-sp.service.example/netgame/app/faq");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://sbx-sp.service.example/netgame/app/faq", loadedUrl(activity));

        // A load error reports one 260 event.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", page);
        assertEquals(Arrays.asList(260), events);

        // Back reports 259 with null params and finishes with RESULT_CANCELED.
        activity.onBackPressed();
        assertEquals(Arrays.asList(260, 259), events);
        assertNull(eventParams.get(1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}
