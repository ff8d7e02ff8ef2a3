/*
 * Runs the invite-link conversion chain as three network calls made one after another.
 * DxpUtil.runGetConversionId fetches a conversion id, runSetIncentiveConversion posts it, and on
 * success runGetIncentive asks for the inviter's user id and app id. Each step starts the next
 * only from its success callback, so the calls always run in that order, and a failure at any step
 * ends the chain with exactly one listener callback. Callers reach the chain through the lazily
 * created singleton. Its mFromAppId carries the inviter app id from runIncentiveConversion into
 * the last request. The listener is optional: with a null listener the requests still run and
 * their results are dropped.
 */
package com.galratix.asdk.api;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.connection.DxpGetIncentiveConnection;
import com.galratix.asdk.core.dxp.connection.DxpListener;
import com.galratix.asdk.core.dxp.connection.DxpSetIncentiveConnection;
import com.galratix.asdk.core.dxp.entity.DxpIncentive;
import com.galratix.asdk.core.dxp.entity.DxpSetConversion;
import com.galratix.asdk.core.dxp.util.DxpUtil;
import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;

import java.util.HashMap;
import java.util.Map;

public class DxpIncentiveManager {

    /** From App Id イニシャライズ用の定数 */
    public final static String FROM_APP_ID_EMPTY = "";

    private static final String TAG = DxpIncentiveManager.class.getPackage().getName();

    /** インスタンス */
    private static DxpIncentiveManager sInstance;

    /** 招待元アプリID */
    private String mFromAppId = "";

    private DxpIncentiveManager() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards, so
     * mFromAppId persists between conversion runs.
     */
    public static DxpIncentiveManager getInstance() {
        if (sInstance == null) {
            sInstance = new DxpIncentiveManager();
        }
        return sInstance;
    }

    /**
     * 招待リンク高速受注向けコンバージョン イベント
     * 1:GetConversion「conversion/」
     * 2.SetConversion「conversion/{conversion_id}/」
     * <p>
     * 3:GetIncentive「incentive/{user_id}/」で招待者固有IDを取得
     */
    public void runIncentiveConversion(final Context context, String fromAppId, final DxpIncentiveListener listener) {
        // アプリIDの設定
        if (!DmmCommonUtil.isEmpty(fromAppId)) {
            // Only a fromAppId that DmmCommonUtil.isEmpty rejects as empty is ignored; in that
            // case the value stored by an earlier run stays and is still sent as from_app_id by
            // runGetIncentive.
            mFromAppId = fromAppId;
        }

        // コンバージョンIDの取得
        DxpUtil.runGetConversionId(context, new DxpUtil.GetConversionListener() {
            @Override
            public void onComplete(String conversionId) {
                // Set Conversionコールへ
                runSetIncentiveConversion(context, conversionId, listener);
            }

            @Override
            public void onFailure(DxpApiError error) {
                if (listener != null) {
                    // Error code ERROR_906003 is reported through onNoConversion instead of
                    // onFailure, so callers can tell "nothing to convert" from a real error; every
                    // other code goes to onFailure.
                    if (error.getErrorCode() == DxpApiError.ERROR_906003) {
                        listener.onNoConversion();
                    } else {
                        listener.onFailure(error);
                    }
                }
            }
        });
    }

    /** コンバージョンIDのセット */
    private void runSetIncentiveConversion(final Context context, String conversionId, final DxpIncentiveListener listener) {
        // パラメータマップ
        Map<String, String> params = new HashMap<String, String>();
        // The conversion id from the first step is the only parameter of the set request.
        params.put("conversion_id", conversionId); // コンバージョンIDのセット

        // The request takes two error listeners: the DxpListener receives errors already parsed
        // into DxpApiError, and the Volley listener receives transport errors, which are wrapped
        // as ERROR_VOLLEY carrying the Volley message.
        DxpSetIncentiveConnection<DxpSetConversion> con = new DxpSetIncentiveConnection<DxpSetConversion>(
                context,
                params,
                DxpSetConversion.class,
                new DxpListener<DxpSetConversion>() {
                    @Override
                    public void onResponse(DxpSetConversion obj) {
                        // isConfigured is only logged; the chain moves on to runGetIncentive
                        // whatever its value.
                        Log.d(TAG, "#### runSetIncentiveConversion_onResponse" + " isConfigured : " + obj.isConfigured());
                        // GetIncentiveコールへ
                        runGetIncentive(context, listener);
                    }

                    @Override
                    public void onErrorResponse(DxpApiError error) {
                        Log.d(TAG, "#### runSetIncentiveConversion_onErrorResponse");
                        if (listener != null) {
                            listener.onFailure(error);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "#### runSetIncentiveConversion_onErrorResponse(Volley)");
                        if (listener != null) {
                            listener.onFailure(new DxpApiError(DxpApiError.ERROR_VOLLEY, error.getMessage()));
                        }
                    }
                }
        );
        // Nothing is sent until connection() is called; the callbacks above fire later, after this
        // method has returned.
        con.connection();
    }

    /**
     * インセンティブの取得
     *
     * @param context  コンテキスト
     * @param listener リスナー
     */
    private void runGetIncentive(final Context context, final DxpIncentiveListener listener) {
        Log.d(TAG, "#### runGetIncentive mFromAppId : " + mFromAppId);
        // パラメータマップ
        Map<String, String> params = new HashMap<String, String>();
        // App id and user id are read from DmmSdk settings when this step runs, so they must be
        // set before the chain reaches it.
        params.put("incentive_app_id", DmmSdk.getSettings().getAppId());
        params.put("incentive_user_id", DmmSdk.getSettings().getUserId());
        // from_app_id is added only when an inviter app id was stored; otherwise the key is absent
        // from the request.
        if (!DmmCommonUtil.isEmpty(mFromAppId)) {
            params.put("from_app_id", mFromAppId);
        }

        DxpGetIncentiveConnection<DxpIncentive> conn = new DxpGetIncentiveConnection<DxpIncentive>(
                context,
                params,
                DxpIncentive.class,
                new DxpListener<DxpIncentive>() {
                    @Override
                    public void onResponse(DxpIncentive obj) {
                        // Only the first data entry is used. A response with null or empty data
                        // becomes an ERROR_INTERNAL failure, so onComplete always receives values
                        // taken from a real entry.
                        if (listener != null && obj.getData() != null && !obj.getData().isEmpty()) {
                            listener.onComplete(
                                    obj.getData().get(0).getUserId(),
                                    obj.getData().get(0).getFromAppId()
                            );
                        } else if (listener != null) {
                            listener.onFailure(new DxpApiError(DxpApiError.ERROR_INTERNAL));
                        }
                    }

                    @Override
                    public void onErrorResponse(DxpApiError error) {
                        if (listener != null) {
                            listener.onFailure(error);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onFailure(new DxpApiError(DxpApiError.ERROR_VOLLEY, error.getMessage()));
                        }
                    }
                });
        conn.connection();
    }

    /**
     * 招待リンク受注用コンバージョンのリスナー
     */
    public interface DxpIncentiveListener {

		/**
         * インセンティブコンバージョン完了 通信終了時
		 *
		 * @param user_id 招待者のユーザーID
         * @param app_id 招待者のアプリID
		 */
        void onComplete(String user_id, String app_id);

        /**
         * 異常終了時
         *
         * @param error 異常を表すエラー
         */
        void onFailure(DxpApiError error);

        /**
         * コンバージョンなし時
         */
        void onNoConversion();
    }

}
