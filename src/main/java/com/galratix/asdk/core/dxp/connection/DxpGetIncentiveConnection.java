package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

import java.util.Map;

/**
 * インセンティブ付与コンバージョン取得のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpGetIncentiveConnection<T> extends DxpApiConnection<T> {

    /**
     * メッセージ
     */
    private static final String API_VAL_MESSAGE = "get_incentive";

    /**
     * 公開KEY
     */
    public static final String INCENTIVE_APP_ID = "incentive_app_id";
    /**
     * These keys are optional. They are sent only when their values are non-null.
     */
    public static final String INCENTIVE_USER_ID = "incentive_user_id";
    public static final String FROM_APP_ID = "from_app_id";

    /**
     * Only incentive_app_id must be present and non-empty. Other entries are passed through
     * unchecked.
     */
    private static final String REQUIRED_PARAM_NAMES[] = {INCENTIVE_APP_ID};

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpGetIncentiveConnection(Context context, Map<String, String> params, Class<T> entity, DxpListener<T> listener) {
        super(context, API_VAL_MESSAGE, params, entity, listener);
        // This must be set before connection() for the required-key check to apply.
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
    public DxpGetIncentiveConnection(Context context, Map<String, String> params, Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, params, entity, listener, errListener);
        setRequiredParamNames(REQUIRED_PARAM_NAMES);
    }
}
