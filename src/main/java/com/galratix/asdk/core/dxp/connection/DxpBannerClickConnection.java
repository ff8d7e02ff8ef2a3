package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.Response;

/**
 * バナークリック報告用のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 *
 * @hide
 */
public class DxpBannerClickConnection<T> extends DxpApiConnection<T> {

    /**
     * メッセージ
     */
    public static final String API_VAL_MESSAGE = "api_click";

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param clickUrl URL
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpBannerClickConnection(Context context, String clickUrl, Class<T> entity, DxpListener<T> listener) {
        // Params are null and no required names are set, so dataCheck passes. The message serves
        // only as the cache key.
        super(context, API_VAL_MESSAGE, null, entity, listener);
        // The click URL is used as given, so createUrl is never called for this connection.
        setUrl(clickUrl);
    }

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param clickUrl URL
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     * @param errListener エラーリスナー
     */
    public DxpBannerClickConnection(Context context, String clickUrl, Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        super(context, API_VAL_MESSAGE, null, entity, listener, errListener);
        setUrl(clickUrl);
    }
}
