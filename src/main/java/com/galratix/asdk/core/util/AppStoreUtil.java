/*
 * Links the SDK to the separate store app through its package and activity names. It looks the
 * store up through PackageManager and launches the store's guest activity for a result, sending a
 * method code and extras. It can also open the store's net game page, its launcher entry, or a web
 * download page. The request codes given to startActivityForResult, together with the result codes
 * and extra keys defined here, form the contract for reading the replies. The guest calls read the
 * app id, adult flag and development mode from DmmSdk settings.
 */
package com.galratix.asdk.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.api.DmmAndroidApiGetVersionRequest;
import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;

public class AppStoreUtil {
    private static final String TAG = AppStoreUtil.class.getPackage().getName();

    private AppStoreUtil() {
    }

    /**
     * Package name of the store app; every explicit intent and the installed check below target
     * it.
     */
    public static final String STORE_APP_NAME = "com.galratix.app.store";
    public static final String STORE_APP_MAIN_ACTIVIY = "com.galratix.app.store.activity.MainActivity";
    public static final String STORE_APP_ANNOUNCEMENT_LIST_ACTIVIY = "com.galratix.app.store.activity.AnnouncementListActivity";
    public static final String STORE_APP_MY_APP_ACTIVIY = "com.galratix.app.store.activity.MyAppActivity";
    /**
     * Guest activity inside the store app that receives all three guest calls.
     */
    public static final String STORE_APP_GUEST_ACTIVIY = "com.galratix.app.store.guest.activity.DmmGuestActivity";

    public static final String STORE_OLG_PAGE = "dmmgamestore://netgame";

    /**
     * Holds the same string as GuestExtraKey.APP_ID, so both name one extra. The adult keys
     * differ: this one goes with the net game page intent, and GuestExtraKey.IS_ADULT goes with
     * the guest calls.
     */
    public static final String STORE_APP_KEY_APP_ID = "extrakeyAppId";
    public static final String STORE_APP_KEY_IS_ADULT = "extrakeyIsAdult";

    public static final String IS_FIRST_START_KEY = "IsFirstStartKey";
    public static final String IS_MEMBER_LOGIN_KEY = "IsMemberLoginKey";
    public static final String GUEST_PREF_NAME = "guest_pref";

    /**
     * Download pages that forwardStoreDownload picks between using the adult setting.
     */
    public static final String URL_GAME_STORE_GENERAL = "http://www.store-general.example/app/-/appstore/download/";
    public static final String URL_GAME_STORE_ADULT = "http://www.store-adult.example/app/-/appstore/download/";

    public static final class GuestGrade {
        public static final String GUEST = "1";
        public static final String MEMBER = "2";
        public static final String MEMBER_PHONE = "3";
    }

    /**
     * Sent under GuestExtraKey.GUEST_METHOD to tell the guest activity which operation to run.
     */
    public static final class GuestMethod {
        public static final int CHECK_AUTH = 513;
        public static final int GUEST_PLAY = 514;
        public static final int GUEST_UPGRADE = 515;
    }

    /**
     * One request code per guest call, passed to startActivityForResult so each reply can be
     * matched to the call that caused it.
     */
    public static final class RequestCode {
        public static final int GUEST_INITIALIZE = 80000;
        public static final int GUEST_ID = 90000;
        public static final int GUEST_UPGRADE = 100000;
    }

    public static final int STORE_APP_GUEST_UPGRADE_CODE = 405;

    /**
     * Result codes grouped by outcome; DEFAULT is Activity.RESULT_OK, which is -1.
     */
    public static final class ResultCode {
        public static final class Success {
            public static final int GUEST_PLAY = 769;
            public static final int MEMBER_PLAY = 770;
        }

        public static final int CANCEL = 768;

        public static final class Failure {
            public static final int AUTH_CHECK = 785;
            public static final int GUEST_REGIST = 786;
            public static final int GUEST_APPLICATION_INSTALL = 787;
            public static final int GUEST_UPGRADE_CHECK = 788;
            public static final int STORE_DATA_CLEAR = 789;
        }

        public static final class Register {
            public static final int ALREADY_MEMBER = 801;
            public static final int RECEIVED_AUTHORIZED_FORM_SUCCESS = 802;
            public static final int RECEIVED_AUTHORIZED_FORM_ERROR = 803;
            public static final int RECEIVED_WEBVIEW_ERROR = 804;
            public static final int LOGIN_SCREEN = 805;
        }


        public static final int DEFAULT = Activity.RESULT_OK;
    }

    public static final class GuestExtraKey {
        public static final String RESULT_CODE = "extrakeyResultCode";
        public static final String APP_ID = "extrakeyAppId";
        public static final String INITIALIZE = "extrakeyIsInitialize";
        public static final String IS_ADULT = "extrakeyGuestIsAdult";
        public static final String GUEST_AUTH = "extrakeyGuestAuth";
        public static final String GUEST_ID = "extrakeyGuestId";
        public static final String GUEST_OAUTH_TOKEN = "extrakeyGuestOauthToken";
        public static final String GUEST_OAUTH_TOKEN_SECRET = "extrakeyGuestOauthTokenSecret";
        public static final String GUEST_ST = "extrakeyGuestSt";
        public static final String GUEST_METHOD = "extrakeyGuestMethod";
        public static final String ERROR_CODE = "extrakeyErrorCode";
        public static final String IS_SANDBOX = "extrakeyIsSandbox";
    }

    private static final String STORE_APP_ID = "appstore";


    /**
     * Throws NameNotFoundException when the store app is not installed, and forwardOlgDetail
     * relies on that as its presence check.
     */
    public static PackageInfo getStoreAppPackageInfo(final Context context) throws NameNotFoundException {
        return getStoreAppPackageInfo(context.getPackageManager());
    }

    public static PackageInfo getStoreAppPackageInfo(final PackageManager pm) throws NameNotFoundException {
        // GET_ACTIVITIES also fills in the package's activity list.
        return pm.getPackageInfo(STORE_APP_NAME, PackageManager.GET_ACTIVITIES);
    }

    /**
     * Only builds a version request for the store's own app id; the caller still has to send it.
     */
    public static DmmAndroidApiGetVersionRequest requestStoreAppVersion(final DmmApi api) {
        DmmAndroidApiGetVersionRequest apiRequest = new DmmAndroidApiGetVersionRequest(api);
        apiRequest.setAppId(STORE_APP_ID);
        return apiRequest;
    }

    /**
     * Asks the guest activity to check authentication, sending only the method code; the reply
     * comes back under RequestCode.GUEST_INITIALIZE.
     */
    public static void callCheckGuestAuth(final Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(STORE_APP_NAME, STORE_APP_GUEST_ACTIVIY);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(GuestExtraKey.GUEST_METHOD, GuestMethod.CHECK_AUTH);
        activity.startActivityForResult(intent, RequestCode.GUEST_INITIALIZE);
    }

    /**
     * Starts guest play, sending the app id, the isInitialize flag and the adult setting; the
     * reply comes back under RequestCode.GUEST_ID.
     */
    public static void callGuestPlay(final Activity activity, final boolean isInitialize) {
        Intent intent = new Intent();
        intent.setClassName(STORE_APP_NAME, STORE_APP_GUEST_ACTIVIY);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(GuestExtraKey.GUEST_METHOD, GuestMethod.GUEST_PLAY);
        intent.putExtra(GuestExtraKey.APP_ID, DmmSdk.getSettings().getAppId());
        intent.putExtra(GuestExtraKey.INITIALIZE, isInitialize);
        intent.putExtra(GuestExtraKey.IS_ADULT, DmmSdk.getSettings().isAdult());
        activity.startActivityForResult(intent, RequestCode.GUEST_ID);
    }

    public static void callGuestUpGrade(final Activity activity) {
        Intent intent = new Intent();
        intent.setClassName(STORE_APP_NAME, STORE_APP_GUEST_ACTIVIY);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(GuestExtraKey.GUEST_METHOD, GuestMethod.GUEST_UPGRADE);
        intent.putExtra(GuestExtraKey.APP_ID, DmmSdk.getSettings().getAppId());
        intent.putExtra(GuestExtraKey.IS_ADULT, DmmSdk.getSettings().isAdult());
        // The sandbox extra is only added in guest_sandbox mode; in every other mode it is absent
        // rather than false.
        if ("guest_sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())) {
            intent.putExtra(GuestExtraKey.IS_SANDBOX, true);
        }
        activity.startActivityForResult(intent, RequestCode.GUEST_UPGRADE);
    }

    public static void forwardOlgDetail(final Context context, final String appId) {
        // An empty or null app id is logged, and the method returns without opening anything.
        if (DmmCommonUtil.isEmpty(appId)) {
            Log.d(TAG, "#### appId is empty.");
            return;
        }
        try {
            // Called only for its exception: if the store app is missing, control jumps to the
            // catch and the download page opens instead.
            AppStoreUtil.getStoreAppPackageInfo(context);

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // An implicit view intent on the store's custom scheme, so the system picks whichever
            // activity handles that URI.
            intent.setData(Uri.parse(STORE_OLG_PAGE));
            intent.putExtra(STORE_APP_KEY_APP_ID, appId);
            intent.putExtra(STORE_APP_KEY_IS_ADULT, DmmSdkCore.getSettings().isAdult());
            context.startActivity(intent);
        } catch (NameNotFoundException e) {
            //アプリ未インストールの場合
            forwardStoreDownload(context);
        }
    }


    public static void forwardStoreDownload(final Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Reads the adult flag from DmmSdkCore settings, as forwardOlgDetail does, while the guest
        // calls read DmmSdk settings.
        if (DmmSdkCore.getSettings().isAdult()) {
            intent.setData(Uri.parse(URL_GAME_STORE_ADULT));
        } else {
            intent.setData(Uri.parse(URL_GAME_STORE_GENERAL));
        }
        context.startActivity(intent);

    }

    public static void forwardStoreTop(final Context context) {
        Intent intent = getStoreTopLaunchIntent(context);
        // A null intent means there was no context, no package manager or no launchable store app;
        // in that case nothing happens.
        if (intent != null) {
            context.startActivity(intent);
        }
    }


    public static Intent getStoreTopLaunchIntent(final Context context) {
        Intent intent = null;
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launcher activity, and that null is passed back to the caller.
                intent = pm.getLaunchIntentForPackage(STORE_APP_NAME);
            }
        }
        return intent;
    }
}
