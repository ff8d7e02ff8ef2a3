/*
 * Checks how AppStoreUtil hands the user to the store app. Without the store app registered, OLG
 * detail falls back to a download page chosen by the adult setting, and the store top does
 * nothing. Once installStoreApp registers the app, detail opens the OLG page with the game id and
 * adult flag. Each guest call starts the store's guest activity for a result, with its own request
 * code and method and with extras taken from the SDK settings.
 */
package com.galratix.asdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.util.AppStoreUtil.GuestExtraKey;
import com.galratix.asdk.core.util.AppStoreUtil.GuestMethod;
import com.galratix.asdk.core.util.AppStoreUtil.RequestCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class AppStoreUtilTest {
    private Activity activity;
    private ShadowActivity shadowActivity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowActivity = shadowOf(activity);
        DmmSdk.getSettings().setAppId("app1");
        DmmSdk.getSettings().setAdult(false);
        // guest_release is a guest mode; the upgrade test later switches to guest_sandbox to see
        // the sandbox extra appear.
        DmmSdk.getSettings().setDevelopmentMode("guest_release");
    }

    private void installStoreApp() {
        // A main activity with a MAIN and LAUNCHER filter gives the package manager a launch
        // intent for the store package, which the calls below treat as the store being installed.
        ComponentName main = new ComponentName(AppStoreUtil.STORE_APP_NAME, AppStoreUtil.STORE_APP_MAIN_ACTIVIY);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    @Test
    public void forwardOlgDetailOpensStoreAppWhenInstalledElseDownloadPage() {
        // An empty game id starts nothing.
        AppStoreUtil.forwardOlgDetail(activity, "");
        assertNull(shadowActivity.getNextStartedActivity());

        // With the store not installed, the general download URL opens, or the adult one once
        // adult is set.
        AppStoreUtil.forwardOlgDetail(activity, "game1");
        assertEquals(AppStoreUtil.URL_GAME_STORE_GENERAL, shadowActivity.getNextStartedActivity().getDataString());
        DmmSdk.getSettings().setAdult(true);
        AppStoreUtil.forwardOlgDetail(activity, "game1");
        assertEquals(AppStoreUtil.URL_GAME_STORE_ADULT, shadowActivity.getNextStartedActivity().getDataString());

        // Adult is still true from the step above, so the detail intent carries IS_ADULT true;
        // game3 is sent after adult is reset to false.
        installStoreApp();
        AppStoreUtil.forwardOlgDetail(activity, "game2");
        Intent detail = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, detail.getAction());
        assertEquals(AppStoreUtil.STORE_OLG_PAGE, detail.getDataString());
        assertEquals("game2", detail.getStringExtra(AppStoreUtil.STORE_APP_KEY_APP_ID));
        assertTrue(detail.getBooleanExtra(AppStoreUtil.STORE_APP_KEY_IS_ADULT, false));
        DmmSdk.getSettings().setAdult(false);
        AppStoreUtil.forwardOlgDetail(activity, "game3");
        detail = shadowActivity.getNextStartedActivity();
        assertEquals("game3", detail.getStringExtra(AppStoreUtil.STORE_APP_KEY_APP_ID));
        assertFalse(detail.getBooleanExtra(AppStoreUtil.STORE_APP_KEY_IS_ADULT, true));
    }

    @Test
    public void forwardStoreTopStartsLaunchIntentOnlyWhenThereIsOne() {
        // Before installStoreApp there is no launch intent, so nothing starts.
        AppStoreUtil.forwardStoreTop(activity);
        assertNull(shadowActivity.getNextStartedActivity());

        installStoreApp();
        AppStoreUtil.forwardStoreTop(activity);
        Intent launch = shadowActivity.getNextStartedActivity();
        assertEquals(AppStoreUtil.STORE_APP_MAIN_ACTIVIY, launch.getComponent().getClassName());
        assertEquals(AppStoreUtil.STORE_APP_NAME, launch.getComponent().getPackageName());
    }

    /**
     * Pops the next startActivityForResult call and checks the parts all guest calls share; a
     * missing method extra reads as 0 and so fails against any nonzero method.
     */
    private IntentForResult nextGuestCall(int requestCode, int method) {
        IntentForResult started = shadowActivity.getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals(AppStoreUtil.STORE_APP_GUEST_ACTIVIY, started.intent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, started.intent.getAction());
        assertEquals(method, started.intent.getIntExtra(GuestExtraKey.GUEST_METHOD, 0));
        return started;
    }

    @Test
    public void guestCallsStartStoreGuestActivityForResult() {
        AppStoreUtil.callCheckGuestAuth(activity);
        // The auth check carries no app id.
        assertFalse(nextGuestCall(RequestCode.GUEST_INITIALIZE, GuestMethod.CHECK_AUTH).intent.hasExtra(GuestExtraKey.APP_ID));

        AppStoreUtil.callGuestPlay(activity, true);
        Intent play = nextGuestCall(RequestCode.GUEST_ID, GuestMethod.GUEST_PLAY).intent;
        assertEquals("app1", play.getStringExtra(GuestExtraKey.APP_ID));
        // INITIALIZE follows the argument to callGuestPlay, and IS_ADULT follows the setting at
        // call time.
        assertTrue(play.getBooleanExtra(GuestExtraKey.INITIALIZE, false));
        assertFalse(play.getBooleanExtra(GuestExtraKey.IS_ADULT, true));
        DmmSdk.getSettings().setAdult(true);
        AppStoreUtil.callGuestPlay(activity, false);
        play = nextGuestCall(RequestCode.GUEST_ID, GuestMethod.GUEST_PLAY).intent;
        assertFalse(play.getBooleanExtra(GuestExtraKey.INITIALIZE, true));
        assertTrue(play.getBooleanExtra(GuestExtraKey.IS_ADULT, false));

        AppStoreUtil.callGuestUpGrade(activity);
        Intent upgrade = nextGuestCall(RequestCode.GUEST_UPGRADE, GuestMethod.GUEST_UPGRADE).intent;
        assertEquals("app1", upgrade.getStringExtra(GuestExtraKey.APP_ID));
        // Adult is still true from the second guest play. IS_SANDBOX is absent in guest_release
        // and true once the mode is guest_sandbox.
        assertTrue(upgrade.getBooleanExtra(GuestExtraKey.IS_ADULT, false));
        assertFalse(upgrade.hasExtra(GuestExtraKey.IS_SANDBOX));
        DmmSdk.getSettings().setDevelopmentMode("guest_sandbox");
        AppStoreUtil.callGuestUpGrade(activity);
        upgrade = nextGuestCall(RequestCode.GUEST_UPGRADE, GuestMethod.GUEST_UPGRADE).intent;
        assertTrue(upgrade.getBooleanExtra(GuestExtraKey.IS_SANDBOX, false));
    }
}
