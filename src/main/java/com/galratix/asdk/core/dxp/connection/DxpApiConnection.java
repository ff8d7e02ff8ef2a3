package com.galratix.asdk.core.dxp.connection;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.util.DxpUtil;
import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Map.Entry;

/**
 * DXP通信のコネクションクラス
 *
 * @param <T> アプリ側entityクラス
 */
public class DxpApiConnection<T> {

    private static final String TAG = "com.galratix.asdk.core.dxp.connection";

    // コンテキスト
    private Context mContext;
    // メッセージ
    private String mMessage;
    // パラメータ
    private Map<String, String> mParams;
    // アプリ側entityクラス
    private Class<T> mEntity;
    // リスナー
    private DxpListener<T> mListener;
    // エラーリスナー
    private Response.ErrorListener mErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Parse failures arrive here as a ParseError whose cause is set in DxpApiRequest. Only
            // a JSON syntax or encoding cause shows the system message. Every other error,
            // including other parse causes, shows the network message.
            error.printStackTrace();
            String strErrMsg;
            if (error.getCause() instanceof JsonSyntaxException
                    || error.getCause() instanceof UnsupportedEncodingException) {
                // The message is looked up by resource name at run time, so the host app must
                // define "error_system_message" and "error_network_message" as string resources.
                // Otherwise getIdentifier returns 0 and getString throws.
                strErrMsg = mContext.getString(mContext.getResources().getIdentifier(
                        "error_system_message", "string", mContext.getPackageName()));
            } else {
                strErrMsg = mContext.getString(mContext.getResources().getIdentifier(
                    "error_network_message", "string", mContext.getPackageName()));
            }
            Toast.makeText(mContext, strErrMsg, Toast.LENGTH_LONG).show();
        }
    };
    // 必須パラメータ
    private String[] mRequiredParamNames;
    // キュー
    private RequestQueue mQueue;
    // URL
    private String mUrl;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param message メッセージ
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     */
    public DxpApiConnection(Context context, String message, Map<String, String> params, Class<T> entity, DxpListener<T> listener) {
        mContext = context;
        mMessage = message;
        mParams = params;
        mEntity = entity;
        mListener = listener;
        mQueue = DxpRequestHolder.newRequestQueue(mContext);
    }
    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param message メッセージ
     * @param params パラメータ
     * @param entity アプリ側entityクラス
     * @param listener リスナー
     * @param errListener エラーリスナー
     */
    public DxpApiConnection(Context context, String message, Map<String, String> params, Class<T> entity, DxpListener<T> listener, Response.ErrorListener errListener) {
        mContext = context;
        mMessage = message;
        mParams = params;
        mEntity = entity;
        mListener = listener;
        // Passing an error listener replaces the default toast handler entirely.
        mErrorListener = errListener;
        mQueue = DxpRequestHolder.newRequestQueue(mContext);
    }

    /**
     * APIコール
     * キャッシュなしの通信となる。
     *
     * @return パラメータが正しい場合：true
     */
    public boolean connection() {
        return connection(false, 0, null);
    }
    /**
     * APIコール
     * キャッシュなしの通信となる。
     *
     * @param tagName タグ情報
     * @return パラメータが正しい場合：true
     */
    public boolean connection(String tagName) {
        return connection(false, 0, tagName);
    }

    /**
     * APIコール
     *
     * @param isCache キャッシュフラグ <br> true:キャッシュ有効
     * @param holdCacheTime キャッシュ保持期間（ミリ秒）<br> 0:デフォルト、1時間(3600000ミリ秒)が設定される
     *
     * @return パラメータが正しい場合：true
     */
    public boolean connection(boolean isCache, int holdCacheTime) {
        return connection(isCache,holdCacheTime,null);
    }

    /**
     * APIコール
     *
     * @param isCache キャッシュフラグ <br> true:キャッシュ有効
     * @param holdCacheTime キャッシュ保持期間（ミリ秒）<br> 0:デフォルト、1時間(3600000ミリ秒)が設定される
     * @param tagName タグ情報
     *
     * @return パラメータが正しい場合：true
     */
    public boolean connection(boolean isCache, int holdCacheTime, String tagName) {
        boolean ret = true;
        // When validation fails, nothing is queued and the caller only gets false.
        if (dataCheck(mParams)) {
            // A URL given through setUrl wins over building one. A built URL is kept, so later
            // changes to the params map are not reflected on repeat calls.
            if (DmmCommonUtil.isEmpty(mUrl)) {
                mUrl = createUrl(mParams);
            }
            Log.d(TAG, "#### URL : " + mUrl);
            DxpApiRequest<T> request = new DxpApiRequest<T>(mUrl, mEntity, mListener, mErrorListener);

            // The cache key is the URL, so requests for the same message with different params
            // keep their own cache entries. A holdCacheTime of 0 becomes one hour.
            if (isCache) {
                request.setShouldCache(true);
                request.setCacheExpiry(holdCacheTime);
                request.setCacheKey(mUrl);
            }

            // The tag is set only when non-empty. It must match the tag later passed to cancelAll.
            if (!DmmCommonUtil.isEmpty(tagName)) {
                request.setTag(tagName);
            }
            mQueue.add(request);
        } else {
            Log.d(TAG, "#### パラメータ不整合");
            ret = false;
        }
        return ret;
    }

    /**
     * 必須パラメータ取得
     *
     * @return 必須パラメータ
     */
    protected String[] getRequiredParamNames() {
        return mRequiredParamNames;
    }

    /**
     * 必須パラメータ設定
     *
     * @param names 必須パラメータ
     */
    protected void setRequiredParamNames(String[] names) {
        mRequiredParamNames = names;
    }

    /**
     * URLの設定
     *
     * @param url URL
     */
    protected void setUrl(String url) {
        mUrl = url;
    }

    /**
     * キャッシュクリア<br>
     * api呼び出し時のURLで特定のキャッシュをクリア
     */
    public void clearCache() {
        // This removes only the entry stored under the URL key set in connection().
        mQueue.getCache().remove(DmmCommonUtil.isEmpty(mUrl) ? createUrl(mParams) : mUrl);
    }
    /**
     * キャンセル<br>
     * リクエスト実行時に設定したタグを元に特定のタスクを抜く
     *
     * @param tagName リクエスト実行時に設定した識別子
     */
    public void cancelAll(String tagName) {
        mQueue.cancelAll(tagName);
    }

    /**
     * パラメータチェック
     *
     * @param params パラメータ
     * @return 必須パラメータが含まれている：true
     */
    public boolean dataCheck(Map<String, String> params) {
        Boolean isRight = true;

        // With no required names, any params pass, including a null map.
        if (mRequiredParamNames == null) {
            Log.d(TAG, "#### 必須パラメータなし");
            return true;
        }

        // Each map key matching a required name is counted once. Example: required {a,b,c} and
        // params {a:"1", b:""} gives a count of 2, which is under 3, so the check fails. The empty
        // b also fails it on its own.
        int chkCnt = 0;
        // From here on, params must not be null.
        for (Entry<String, String> entry : params.entrySet()) {
            for (int i = 0; i < mRequiredParamNames.length; i++) {
                if (entry.getKey().equals(mRequiredParamNames[i])) {
                    chkCnt = chkCnt + 1;
                    if (DmmCommonUtil.isEmpty(entry.getValue())) {
                        isRight = false;
                    }
                }
            }
        }

        if (chkCnt < mRequiredParamNames.length) {
            //必須パラメータなし
            isRight = false;
        }

        return isRight;
    }

    /**
     * URL作成
     *
     * @param params パラメータ
     * @return URL
     */
    private String createUrl(Map<String, String> params) {

        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(DxpUtil.getDxpScheme())
                .authority(DxpUtil.getDxpHost())
                .path("/" + mMessage);

        // Entries with a null value are left out of the query. Empty-string values are still
        // appended.
        if (params != null) {
            for (Entry<String, String> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
            }
        }

        return builder.build().toString();
    }
}
