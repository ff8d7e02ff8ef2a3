package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * インセンティブWall初期時のコンバージョン取得用のコネクションクラス.
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpGetConversionConnection<T> extends DxpApiConnection<T> {

    private static final String API_VAL_MESSAGE = "get_conversion";

    public static final String USER_ID = "user_id";
    public static final String APP_ID = "app_id";

    /**
     * Both user_id and app_id must be present with non-empty values. Otherwise connection()
     * returns false and no request is queued.
     */
    private static final String REQUIRED_PARAM_NAMES[] =
            { USER_ID, APP_ID };

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpGetConversionConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener) {
        super(context, API_VAL_MESSAGE, params, entity, listener);
        // This must be set before connection(), or the check passes with any params.
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     * @param errListener エラーリスナー
     */
    public DxpGetConversionConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, params, entity, listener, errListener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
