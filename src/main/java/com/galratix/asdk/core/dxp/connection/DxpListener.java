package com.galratix.asdk.core.dxp.connection;

import com.android.volley.Response;

/**
 * レスポンスリスナークラス
 *
 * @param <T> 戻りデータのアプリEntityクラス
 */
public interface DxpListener<T> extends Response.Listener<T> {
    /**
     * DXPサーバーからエラーレスポンスが返された時に呼び出される.<br>
     * 
     * @param error エラー
     */
    void onErrorResponse(DxpApiError error);
}
