package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * インセンティブWall初期時のコンバージョン保存用のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpSetConversionConnection<T> extends DxpApiConnection<T> {

    private static final String API_VAL_MESSAGE = "set_conversion";

    public static final String CONVERSION_ID = "conversion_id";

    /**
     * conversion_id must be present with a non-empty value, or connection() returns false and
     * nothing is sent.
     */
    private static final String REQUIRED_PARAM_NAMES[] =
            { CONVERSION_ID };

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpSetConversionConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener) {
        super(context, API_VAL_MESSAGE, params, entity, listener);
        // Required names are read when connection() runs, so setting them after super is enough.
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
    public DxpSetConversionConnection(Context context, Map<String, String> params,
            Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, params, entity, listener, errListener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
