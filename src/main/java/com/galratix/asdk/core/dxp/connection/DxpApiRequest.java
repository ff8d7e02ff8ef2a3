/*
 * A Volley GET request that turns a DXP JSON reply into the app's entity type and routes it to a
 * DxpListener. parseNetworkResponse decodes the body, reads it first as DxpApiResult to learn
 * whether it succeeded, and then either parses it again as the app class or passes the
 * DxpApiResult itself on. deliverResponse casts the value back to DxpApiResult and calls
 * onResponse on success or builds a DxpApiError for onErrorResponse. So the app class must be a
 * DxpApiResult subtype. A caller-set cache key and expiry shape the cache entry attached to each
 * parsed response.
 */
package com.galratix.asdk.core.dxp.connection;

import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.entity.DxpApiResult;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * リクエストクラス
 * 
 * @param <T> 戻りデータのアプリEntityクラス
 */
public class DxpApiRequest<T> extends Request<T> {
    /** Default on-disk cache expiry. */
    protected static final int DEFAULT_CACHE_EXPIRY = 1000 * 60 * 60;
    /**
     * 20 seconds per attempt; the retry count and backoff use Volley's defaults.
     */
    private static final int DEFAULT_TIMEOUT_MS = 20000;
    private static final String TAG = "com.galratix.asdk.core.dxp.connection";
    /**
     * One Gson instance serves both parse passes of a response.
     */
    private final Gson mGson = new Gson();
    private final Class<T> mResponseObjectClass;
    private final DxpListener<T> mListener;
    private Map<String, String> mHeaders;
    /**
     * Null means Volley's own key, the request URL, is used.
     */
    private String mCacheKey;
    /**
     * Zero means not set; getClientCacheExpiry maps it to DEFAULT_CACHE_EXPIRY.
     */
    private int mCacheExpiry;

    /**
     * コンストラクタ.
     * 
     * @param url URL
     * @param responseObjectClass 目指す戻りデータのアプリEntityクラス
     * @param listener 標準リスナー
     * @param errorListener エラーリスナー
     */
    public DxpApiRequest(String url, Class<T> responseObjectClass, DxpListener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mResponseObjectClass = responseObjectClass;
        mListener = listener;
        setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching stays off unless the caller enables it after construction, as DxpApiConnection
        // does when isCache is true.
        setShouldCache(false);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> result = null;
        try {
            // An unknown charset named in the headers throws UnsupportedEncodingException, which
            // becomes a ParseError below.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.d(TAG, "json : " + json);

            // This first pass only tells success from failure; a successful body is parsed a
            // second time as the app class.
            DxpApiResult apiResult = mGson.fromJson(json, DxpApiResult.class);

            // 成功時
            if (apiResult.isSuccess()) {
                result = Response.success(mGson.fromJson(json, mResponseObjectClass),
                        enforceClientCaching(HttpHeaderParser.parseCacheHeaders(response), response));
            } else {
                // On failure the DxpApiResult itself is delivered as T so deliverResponse can read
                // its error fields.
                result = Response.success((T) apiResult,
                        enforceClientCaching(HttpHeaderParser.parseCacheHeaders(response), response));
            }
        } catch (UnsupportedEncodingException uee) {
            result = Response.error(new ParseError(uee));
        } catch (JsonSyntaxException jse) {
            result = Response.error(new ParseError(jse));
        } catch (Exception e) {
            // Any other exception, such as a null apiResult from an empty body, also becomes a
            // ParseError, so Volley calls the error listener.
            result = Response.error(new ParseError(e));
        }
        return result;
    }

    @Override
    protected void deliverResponse(T response) {
        DxpApiResult apiResult = (DxpApiResult) response;
        if (apiResult.isSuccess()) {
            mListener.onResponse(response);
        } else {
            DxpApiError apierr = null;
            try {
                // A non-numeric code such as "abc" throws here and falls back to ERROR_INTERNAL
                // with its generated message.
                int ecode = Integer.parseInt(apiResult.getError().getErrorCode());
                // An empty server message lets DxpApiError generate one from the code.
                apierr = new DxpApiError(ecode, apiResult.getError().getErrorMsg());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
                apierr = new DxpApiError(DxpApiError.ERROR_INTERNAL);
            }
            mListener.onErrorResponse(apierr);
        }
    }

    /**
     * キャッシュ取得&設定.<br>
     * キャッシュエントリがない場合は新規作成し、<br>
     * 有効期限が切れている場合は有効期限をクライアント設定のキャッシュ時間分延長する
     * @param existEntry キャッシュエントリ
     * @param response ネットワークレスポンス
     * @return キャッシュエントリ
     */
    protected Cache.Entry enforceClientCaching(Cache.Entry existEntry, NetworkResponse response) {
        // getClientCacheExpiry never returns null, so the branch below always runs.
        Cache.Entry entry = existEntry;
        // クライアント設定のキャッシュ時間を取得
        if (this.getClientCacheExpiry() != null) {
        	long now = System.currentTimeMillis();
            // キャッシュエントリがない場合
            if (entry == null) {
            	// レスポンスからキャッシュエントリを作成
                entry = new Cache.Entry();
                entry.data = response.data;
                entry.etag = response.headers.get("ETag");
                // With the default one hour and now = 1,000, softTtl and ttl both become
                // 3,601,000.
                entry.softTtl = now + getClientCacheExpiry();
                entry.ttl = entry.softTtl;
                entry.serverDate = now;
                entry.responseHeaders = response.headers;
            } else if (entry.isExpired()) {
            	// 有効期限を延長
                entry.softTtl = now + getClientCacheExpiry();
                // An expired entry is renewed for a full period from now; an unexpired entry built
                // from server headers is left as is.
                entry.ttl = entry.softTtl;
            }
        }
        return entry;
    }

    /**
     * キャッシュキー設定.
     * @param message API送信のURL
     */
    public void setCacheKey(String message) {
        mCacheKey = message;
    }

    @Override
    public String getCacheKey() {
    	return (mCacheKey != null) ? mCacheKey : super.getCacheKey();
    }

    /**
     * キャッシュの有効期限設定.
     * @param expireMillis キャッシュの有効期限(ミリ秒)
     */
    public void setCacheExpiry(int expireMillis) {
        mCacheExpiry = expireMillis;
    }

    /**
     * キャッシュの有効期限取得.
     * @return expiry キャッシュの有効期限(ミリ秒)
     */
    protected Integer getClientCacheExpiry() {
        // 0 gives one hour (3,600,000 ms); any other value, including a negative one, is used as
        // given.
        return mCacheExpiry == 0 ? DEFAULT_CACHE_EXPIRY : mCacheExpiry;
    }
}
