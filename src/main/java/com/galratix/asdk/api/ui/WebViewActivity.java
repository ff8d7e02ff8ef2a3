/*
 * Base activity for the SDK's web pages. onCreate calls onCreateInternal, which builds a
 * JavaScript-enabled WebView with the subclass's client and makes it the content view.
 * startBrowser then loads getUrl into that view, so it must run after onCreateInternal. Results go
 * out through one static TaskEventListener shared by every instance, and the exception overload
 * reports failures as event 260.
 */
package com.galratix.asdk.api.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * WebViewでSDKの画面を表示するActivityの基底クラス.<br>
 * 結果はアプリが設定した {@link TaskEventListener} にイベントとして通知する
 * (258: OK, 259: キャンセル, 260: エラー).
 */
public abstract class WebViewActivity extends Activity {

    private static final String TAG = WebViewActivity.class.getPackage().getName();

    /**
     * Static, so it outlives any one activity and the last setTaskEventListener call wins for all
     * pages.
     */
    private static TaskEventListener sTaskEventListener;

    private WebView webView;

    /**
     * @return WebViewで開くURL
     */
    protected abstract String getUrl();

    /**
     * @return 画面の識別ID
     */
    protected abstract int getClassType();

    protected abstract WebViewClient newWebViewClient();

    /**
     * 画面のイベントを受け取るリスナーを設定する
     */
    public static void setTaskEventListener(TaskEventListener listener) {
        sTaskEventListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateInternal(savedInstanceState);
    }

    /**
     * JavaScriptを有効にしたWebViewを生成して表示する
     */
    protected void onCreateInternal(Bundle savedInstanceState) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(newWebViewClient());
        setContentView(webView);
    }

    /**
     * Null until onCreateInternal has run.
     */
    protected WebView getWebView() {
        return webView;
    }

    /**
     * {@link #getUrl()} を読み込む
     */
    protected void startBrowser() {
        webView.loadUrl(getUrl());
    }

    /**
     * アプリのパッケージのリソースIDを取得する
     */
    protected int getIdentifier(String type, String name) {
        // The argument order differs from this method's: Resources takes the name first, then the
        // type. An unknown name gives 0.
        return getResources().getIdentifier(name, type, getPackageName());
    }

    /**
     * 保存済みのログイン情報で自動ログインを判定する
     */
    public void isAutoLogin(String subCode) {
        String uniqueId = DmmSdkCore.getSettings().getUniqueId();
        String secureId = DmmSdkCore.getSettings().getSecureId();
        if (!DmmCommonUtil.isEmpty(uniqueId) && !DmmCommonUtil.isEmpty(secureId)) {
            onDmmAutoAuthSuccess(uniqueId, secureId);
        } else {
            onDmmAutoAuthFailed("No saved login.");
        }
    }

    /**
     * Hooks for subclasses; here they only log.
     */
    public void onDmmAutoAuthSuccess(String uniqueId, String secureId) {
        Log.d(TAG, "AutoAuthSuccess");
    }

    public void onDmmAutoAuthFailed(String errorMessage) {
        Log.d(TAG, "AutoAuthFailed");
    }

    /**
     * イベントをリスナーに通知する
     *
     * @param event 258: OK, 259: キャンセル, 260: エラー
     * @param params 画面から渡された値
     */
    protected void dispatchTaskEvent(int event, Map<String, Object> params) {
        // With no listener set, the event is dropped silently.
        if (sTaskEventListener != null) {
            sTaskEventListener.onTaskEvent(event, params);
        }
    }

    /**
     * 例外を "__EXCEPTION" に入れてエラーイベント(260)を通知する
     */
    protected void dispatchTaskEvent(Exception e) {
        // Each call makes a new map, so the listener may keep or change it.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("__EXCEPTION", e);
        dispatchTaskEvent(260, params);
    }

    /**
     * WebView画面のイベントのリスナー
     */
    public interface TaskEventListener {

        /**
         * @param event 258: OK, 259: キャンセル, 260: エラー
         * @param params 画面から渡された値("__RESULT", "__EXCEPTION" など)、ない場合は null
         */
        void onTaskEvent(int event, Map<String, Object> params);
    }
}
