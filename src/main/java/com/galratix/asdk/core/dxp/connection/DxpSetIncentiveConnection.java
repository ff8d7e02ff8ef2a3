package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * インセンティブ付与コンバージョン保存のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpSetIncentiveConnection<T> extends DxpApiConnection<T> {

    /**
     * メッセージ
     */
    private static final String API_VAL_MESSAGE = "set_incentive";

    /**
     * コンバージョンID
     */
    public static final String CONVERSION_ID = "conversion_id";

    /**
     * conversion_id must be present and non-empty. Any other params are sent without being
     * checked.
     */
    private static final String REQUIRED_PARAM_NAMES[] = {CONVERSION_ID};

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpSetIncentiveConnection(Context context, Map<String, String> params, Class<T> entity, DxpListener<T> listener) {
        super(context, API_VAL_MESSAGE, params, entity, listener);
        // This must be set before connection() for the check on conversion_id to apply.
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
    public DxpSetIncentiveConnection(Context context, Map<String, String> params, Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, params, entity, listener, errListener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
