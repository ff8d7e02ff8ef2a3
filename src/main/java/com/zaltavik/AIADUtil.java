/*
 * Helpers that gather app and device facts and turn them into tracking request payloads.
 * createPostParameter builds a JSON body: a request ID, the installation ID, the app version, the
 * SDK version, one or more event IDs, the advertising ID, and any extra values from the caller.
 * createVirginParameterAsMap builds the same base data as a string map with a required URL scheme,
 * ready for buildQuery. getAdId reads the advertising ID from Google Play services through a
 * blocking call, so both builders belong off the main thread. The other helpers read manifest
 * data, check declared permissions, open a browser and read a stream into a string.
 */
package com.zaltavik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AIADUtil {

    private static final String META_KEY_URL_SCHEME = "com.zaltavik.url_scheme";
    private final static String UTF_8 = "UTF-8";

    /**
     * Returns the string stored under the url_scheme meta-data key in the manifest. It returns
     * null when the app has no meta-data, the key is absent, or the package lookup fails.
     */
    @Nullable
    public static String getUrlScheme(@NonNull Context context) {
        @Nullable String result = null;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                result = appInfo.metaData.getString(META_KEY_URL_SCHEME);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    /**
     * @param context
     * @param needPermissions 必要なパーミッション一覧
     * @throws IllegalStateException 指定したパーミッションが設定されていない場合
     */
    public static void checkPermissions(@NonNull Context context, String... needPermissions) {
        // With nothing to check, a null or empty varargs array returns at once.
        if (needPermissions == null || needPermissions.length == 0) {
            return;
        }
        // The check uses the permissions the manifest requests, not the ones granted at runtime. A
        // failed lookup, or a manifest that requests none, counts as an empty list, so every
        // required name then fails.
        String[] permissions = getPermissionList(context);
        if (permissions == null) {
            permissions = new String[0];
        }
        for (String need : needPermissions) {
            boolean have = false;
            for (String p : permissions) {
                if (need.equals(p)) {
                    have = true;
                    break;
                }
            }
            // Only the first missing name is reported, and later names are not checked.
            if (!have) {
                throw new IllegalStateException("You MUST set Permission: " + need);
            }
        }
    }

    @Nullable
    private static String[] getPermissionList(@NonNull Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * ブラウザを開く
     *
     * @param context
     * @param url URL
     */
    public static void openBrowser(@NonNull Context context, @NonNull String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // CATEGORY_BROWSABLE limits matches to activities that accept links.
        // FLAG_ACTIVITY_NEW_TASK lets the call work from a context that is not an activity.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        // If no activity can handle the URI, startActivity throws and the exception reaches the
        // caller.
        context.startActivity(intent);
    }

    /**
     * @param params 実際のキーと値の組み
     * @return URLエンコードされたクエリ文字列
     */
    @NonNull
    public static String buildQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        /* "&"区切りの文字列(ex: key1=val1&key2=val2)を作成 */
        String[] queries = new String[params.size()];
        int idx = 0;
        for (String key : params.keySet()) {
            try {
                sb.append(URLEncoder.encode(key, UTF_8))
                        .append("=")
                        .append(URLEncoder.encode(params.get(key), UTF_8));
                queries[idx] = sb.toString();
                sb.setLength(0);
            } catch (UnsupportedEncodingException ignored) {
            }
            idx++;
        }
        String query = TextUtils.join("&", queries);
        __Log.v("query: " + query);
        return query;
    }

    /**
     * convert InputStream to String
     *
     * @param in {@link InputStream}
     * @return 読み込んだ文字列
     * @throws IOException
     */
    public static String convertToString(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException();
        }
        Writer writer = new StringWriter();
        // Reads chunks of up to 10240 chars using the default charset, and appends each chunk
        // until read returns -1 at end of stream.
        char[] buffer = new char[10240];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(in));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            writer.flush();
        } finally {
            // The writer and the caller's stream are both closed even when reading fails, so the
            // caller must not reuse the stream.
            writer.close();
            in.close();
        }
        return writer.toString();
    }

    /**
     * Postパラメータ作成
     *
     * @return {@link JSONObject}
     * @throws JSONException
     */
    public static JSONObject createPostParameter(@NonNull Context context,
            List<Long> eventIds,
            @Nullable Map<String, Object> additionalParameter) throws JSONException {

        JSONObject parameter = createBasePostParameter(context);

        /* イベントIDを入れてあげる */
        parameter.put("eventId", new JSONArray(eventIds));

        return putAdditionalParameter(context, parameter, additionalParameter);
    }

    /**
     * postパラメータを作成(一つのイベントを通知).
     *
     * @param context
     * @param additionalParameter 他のパラメータ
     * @return 作成された {@link JSONObject}
     * @throws JSONException
     */
    public static JSONObject createPostParameter(@NonNull Context context,
            long eventId,
            @Nullable Map<String, Object> additionalParameter) throws JSONException {

        JSONObject parameter = createBasePostParameter(context);

        /* イベントIDを入れてあげる */
        parameter.put("eventId", eventId);

        return putAdditionalParameter(context, parameter, additionalParameter);
    }

    /**
     * 他にパラメータがあれば入れて返却.
     *
     * @param context {@link Context}
     * @param parameter base parameter
     * @param additionalParameter addtional parameter
     * @throws JSONException
     */
    private static JSONObject putAdditionalParameter(@NonNull Context context,
            @NonNull JSONObject parameter,
            @Nullable Map<String, Object> additionalParameter) throws JSONException {

        ADIDParam adidParam = getAdId(context);
        if (adidParam != null) {
            // The advertising fields are added only when the ID could be read. The enabled flag is
            // the inverse of the limit-ad-tracking setting, so true means tracking is allowed.
            parameter.put("advertisingIdentifier", adidParam.adid)
                    .put("advertisingIdentifierEnable", adidParam.enabled);
        }

        /* 他にパラメータがあれば入れてあげる */
        if (additionalParameter != null) {
            // Extra keys are put after the base fields, so an extra key with the same name, such
            // as id, replaces the generated value.
            for (String key : additionalParameter.keySet()) {
                parameter.put(key, additionalParameter.get(key));
            }
        }
        return parameter;
    }

    /**
     * 基本のPostのパラメータ作成.
     *
     * @param context
     * @throws JSONException
     */
    private static JSONObject createBasePostParameter(
            @NonNull Context context) throws JSONException {
        JSONObject parameter = new JSONObject();
        // Both createPostParameter overloads share these four base fields.
        parameter.put("id", generateRequestId())
                .put("uuid", AIADInstallation.id(context))
                .put("appVersion", getVersionName(context))
                .put("sdkVersion", BuildConfig.SDK_VERSION);
        return parameter;
    }

    /**
     * Map型で基本のPostパラメータを作成.
     *
     * @param context
     * @param urlScheme
     * @throws IllegalStateException URLスキームが設定されていない場合
     */
    public static Map<String, String> createVirginParameterAsMap(@NonNull Context context,
            @Nullable String urlScheme) {

        Map<String, String> parameter = new HashMap<>();

        // These are the same base fields as the JSON form, but every value is a string, so enabled
        // becomes "true" or "false".
        parameter.put("id", generateRequestId());
        parameter.put("uuid", AIADInstallation.id(context));
        ADIDParam adidParam = getAdId(context);
        if (adidParam != null) {
            parameter.put("advertisingIdentifier", adidParam.adid);
            parameter.put("advertisingIdentifierEnable", String.valueOf(adidParam.enabled));
        }
        // An explicit scheme wins. A null or empty one falls back to the manifest meta-data, and
        // if both are empty the call throws.
        if (TextUtils.isEmpty(urlScheme)) {
            urlScheme = getUrlScheme(context);
        }
        if (TextUtils.isEmpty(urlScheme)) {
            throw new IllegalStateException("URLスキームが設定されていません。");
        }
        parameter.put("urlScheme", urlScheme);
        parameter.put("appVersion", getVersionName(context));
        parameter.put("sdkVersion", BuildConfig.SDK_VERSION);

        return parameter;
    }

    private static String generateRequestId() {
        // The ID is the current time in milliseconds, an underscore, and a random UUID, so two IDs
        // differ even within the same millisecond.
        return String.valueOf(System.currentTimeMillis()) + "_" +
                UUID.randomUUID().toString();
    }

    /**
     * Holds the advertising ID and whether ad tracking is allowed, both fixed at construction.
     * putAdditionalParameter and createVirginParameterAsMap read the package-private fields
     * directly.
     */
    public static class ADIDParam {
        final String adid;
        final boolean enabled;

        public ADIDParam(String adid, boolean enabled) {
            this.adid = adid;
            this.enabled = enabled;
        }
    }

    public static ADIDParam getAdId(Context context) {
        ADIDParam adidParam = null;
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Each of the three failures is logged and returns null, and callers then leave the
            // advertising fields out.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            __Log.e("can not get Advertising Id: reason ->" + e.getMessage());
            return adidParam;
        } catch (GooglePlayServicesNotAvailableException e) {
            __Log.e("can not get Advertising Id: reason ->" + e.getMessage());
            return adidParam;
        } catch (GooglePlayServicesRepairableException e) {
            __Log.e("can not get Advertising Id: reason ->" + e.getMessage());
            return adidParam;
        }

        String adid = adInfo.getId();
        boolean enabled = !adInfo.isLimitAdTrackingEnabled();
        adidParam = new ADIDParam(adid, enabled);
        return adidParam;
    }

    public static @NonNull String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // This fallback is returned only when the package lookup fails. A found package returns
        // its manifest versionName instead.
        String versionName = "1.0.0";
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }
}
