package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * バナー画像取得用のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpBannerInfoConnection<T> extends DxpApiConnection<T> {

    /**
     * メッセージ
     */
    public static final String API_VAL_MESSAGE = "api_show";
    /**
     * デバイス
     */
    public static final String DEVICE = "android_app";

    /**
     * These key names are sent as query parameter names.
     */
    public static final String API_KEY_BANNER_APP_ID = "banner_app_id";
    public static final String API_KEY_USER_ID = "user_id";
    public static final String API_KEY_DEVICE = "device";

    /**
     * All three keys must be present with non-empty values, or connection() returns false and
     * sends nothing.
     */
    private static final String REQUIRED_PARAM_NAMES[] =
            { API_KEY_BANNER_APP_ID, API_KEY_USER_ID, API_KEY_DEVICE };

    /**
    * コンストラクタ
    *
    * @param context コンテキスト
    * @param params パラメータ
    * @param entity アプリ側entityクラス
    * @param listener リスナー
    */
    public DxpBannerInfoConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener) {
        super(context, API_VAL_MESSAGE, params, entity, listener);
        // Required names are read at connection() time, so setting them after super is enough.
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     * @param errListener エラーリスナー
     */
    public DxpBannerInfoConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, params, entity, listener, errListener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
