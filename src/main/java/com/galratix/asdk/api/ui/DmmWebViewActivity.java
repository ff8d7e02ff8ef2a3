/*
 * Shows one of several web pages in a WebView, chosen by the KEY_PAGE extra, and reports how the
 * user left through dispatchTaskEvent and the activity result. getPage decides the start URL, the
 * title and the class type. onCreateInternal exposes a JavaScript bridge named dmm with close and
 * setUserId commands, writes auth cookies and starts authentication. isAutoLogin's success or
 * failure callback opens the page once through startBrowser. The resume, auth and startPortal
 * flags let onResume tell the first return after that apart from a return from an external viewer;
 * returning from an external viewer authenticates again.
 */
package com.galratix.asdk.api.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.dmp.AiadSdkWrapper;
import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.sandbox.util.DmmCommonUtil;
import com.galratix.asdk.core.util.CookieUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpResponseException;

/**
 * webViewでWEBページを表示するActivityです。<br>
 * インテントに{@link #KEY_URL}と、
 * 表示ページのキー{@link #KEY_PAGE}を指定して、ページタイプに合ったパラメータを渡します。
 *
 */
public class DmmWebViewActivity extends WebViewActivity {

	private static final String TAG = DmmWebViewActivity.class.getPackage().getName();

	public static final int REQUEST_DMM = 0x100F;

	/**
	 * Read only for PAGE_PAYMENT and for unknown page values, which take the start URL straight
	 * from the intent.
	 */
	public static final String KEY_URL = "URL";

	public static final String KEY_PAGE = "PAGE";

	/**
	 * プロフィール画面の起動に使用する<br>
	 * 指定の場合、プロフィール画面のURLをStartPageとする
	 */
	public static final int PAGE_PROFILE = 0x0001;

	/**
	 * サポート画面の起動に使用する<br>
	 * 指定の場合、サポート画面のURLをStartPageとする
	 */
	public static final int PAGE_SUPPORT = 0x0002;

	/**
	 * 問い合わせ画面の起動に使用する<br>
	 * 指定の場合、問い合わせ画面用URLをStartPageとする
	 */
	public static final int PAGE_INQUIRY = 0x0003;

	/**
	 * 設定画面の起動に使用する<br>
	 * 指定の場合、設定画面用URLをStartPageとする。
	 */
	public static final int PAGE_SETTING = 0x0004;

	/**
	 * 招待画面の起動に使用する<br>
	 * 指定の場合、招待画面用URLをStartPageとする。<br>
	 * パラメータも取得する。
	 *
	 */
	public static final int PAGE_INVITE = 0x0005;

	/**
	 * 決済画面の起動に使用する<br>
	 * 指定の場合、インテントで渡されたURLをStartPageとする
	 */
	public static final int PAGE_PAYMENT = 0x0006;

	/**
	 * ポイント確認画面の起動に使用する<br>
	 * 指定の場合、ポイント確認画面の用URLをStartPageとする
	 */
	public static final int PAGE_POINT = 0x0007;

	/** ヘルプサポート */
	public static final String URL_SUPPORT = "http://sp.service.example/help/support";

	/** ルール */
	public static final String URL_PRIVACY = "http://sp.service.example/rule/index/category/privacy";

    /** 法的 com */
    public static final String URL_LEGALCOMMERCE_COM = "http://sp.service.example/netgame/legalcommerce/index/app_id/";

    /** 法的 co.jp */
    public static final String URL_LEGALCOMMERCE_COJP = "http://sp.service-jp.example/netgame/legalcommerce/index/app_id/";

    /** オンラインゲーム規約 */
    public static final String URL_ONLINEGAME_SERVICE = "http://sp.service.example/rule/index/category/onlinegame_service";

	/**
	 * Created in the constructor so it already exists when onCreateInternal registers it and its
	 * commands.
	 */
	private DmmJavascriptInterface javascriptInterface;

	/**
	 * Set to true by startBrowser. While it is false, an auth callback opens the page; once it is
	 * true, later callbacks no longer open the page.
	 */
	private boolean resume;

    /** 認証かどうか */
    private boolean auth;
    /** ポータルを開いたか */
    private boolean startPortal;

    /**
	 * コンストラクタ
	 */
	public DmmWebViewActivity() {

		javascriptInterface = new DmmJavascriptInterface();
		resume = false;
        auth = false;
        startPortal = false;
	}

	/**
	 * テンプレートメソッド<br>
	 * WebViewで開くURLを設定してください
	 *
	 * @return WebViewで開くURL
	 */
	@Override
	protected String getUrl() {

		String url;
		// Page types with fixed endpoints read them from DmmSdkCore. PAGE_PAYMENT and any unknown
		// value fall through to the intent's KEY_URL, which is null when that extra is missing.
		switch (getPage()) {
		case PAGE_PROFILE:
			url = DmmSdkCore.getWebViewEndpoints().getProfile();
			break;

		case PAGE_SUPPORT:
			url = DmmSdkCore.getWebViewEndpoints().getSupport();
			break;

		case PAGE_INQUIRY:
			url = DmmSdkCore.getWebViewEndpoints().getInquiry();
			break;

		case PAGE_SETTING:
			url = DmmSdkCore.getWebViewEndpoints().getSetting();
			break;

		case PAGE_INVITE:
			url = DmmSdkCore.getWebViewEndpoints().getInvite();
			break;

		case PAGE_POINT:
			url = DmmSdkCore.getWebViewEndpoints().getPoint();
			break;

		case PAGE_PAYMENT:
		default:
			url = getIntent().getExtras().getString(KEY_URL);
			break;
		}

		return url;
	}

	/**
	 * JavascriptInterfaceを登録して、コマンドのclose時の処理を登録します。
	 *
	 * @see #onCloseCommand(Map)
	 * @see DmmJavascriptInterface
	 */
	@Override
	protected void onCreateInternal(Bundle savedInstanceState) {
		// super runs first because getWebView is used right after it.
		super.onCreateInternal(savedInstanceState);

		WebView webView = getWebView();
		// Page scripts reach the bridge as the JavaScript object dmm, calling
		// dmm.executeCommand(name, json).
		webView.addJavascriptInterface(javascriptInterface, "dmm");

		// 各画面で“閉じる”ボタン押下時に処理を行う
		javascriptInterface.getCommandMap().put("close", new JavascriptInterfaceCommand() {
			@Override
			public void execute(String command, Map<String, Object> params) {
				// Bridge calls arrive off the UI thread, so the finishing work is posted to the UI
				// thread.
				DmmWebViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
				        onCloseCommand(params);
					}
				});
			}
		});

		// 各画面で正常にログイン完了したことを検知する
		javascriptInterface.getCommandMap().put("setUserId", new JavascriptInterfaceCommand() {

			@Override
			public void execute(String command, Map<String, Object> params) {

				// 渡されたユーザーIDを取得する
				String userId = null;
				Object userIdObj = params.get("user_id");
				// A missing or empty user_id skips the sign-up event, but history and cache are
				// still cleared.
				if (userIdObj != null && !DmmCommonUtil.isEmpty(userIdObj.toString())) {
					userId = userIdObj.toString();
				}

				// AI AD SDK経由で会員登録情報を送信する
				if (userId != null) {
					// Runs on the bridge thread and sends one event per sign-up id in settings.
					AiadSdkWrapper.signUp(userId);
				}

				DmmWebViewActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// WebView methods are called on the UI thread, which is why this block is
						// posted.
						WebView webView = getWebView();
						if (webView != null) {
							try {
								// 履歴とキャッシュをクリアする
								webView.clearHistory();
								webView.clearCache(true);
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
		});


		// 各画面でActivity上の文字変更を行う
		this.setTitle(getTitleInternal());

        // Cookie認証情報Set
        setCookieAuthInfo();

        // Called last, so the cookies above are already written when authentication starts; it
        // also sets auth, which onResume later consumes.
        this.isAutoLogin(null);
	}

    @Override
    public void onDmmAutoAuthFailed(String errorMessage) {
        super.onDmmAutoAuthFailed(errorMessage);

        // Only a failure that arrives before the page is shown reports the error and opens the
        // page. startBrowser then sets resume, so later failures do nothing here.
        if (!resume) {
            dispatchTaskEvent(new Exception(errorMessage));

            Log.d(TAG, "AutoAuthFailed:" + errorMessage);
            startBrowser();
        }
    }

    @Override
    public void onDmmAutoAuthSuccess(String userId, String secureId) {
        super.onDmmAutoAuthSuccess(userId,secureId);

        String url = getWebView().getUrl();
        if (url == null) {
            url = getUrl();
        }

        // Cookie認証情報Set
        setCookieAuthInfo();

        // Cookies are rewritten from settings after super has handled the success. The page is
        // opened only on the first success; after that, only the cookies change.
        if (!resume) {
            startBrowser();
        }
    }

	/*
	 * Activity上のTitleの文字列を設定します。
	 */
	private String getTitleInternal() {
		String title;
		// Maps the page type to a title. An unknown page value dispatches event 260 with a
		// RuntimeException, finishes the activity and returns null, so setTitle receives null.
		switch (getPage()) {
		case PAGE_PROFILE:
			title = DmmSdkCore.getWebViewTitleConfig().getProfile();
			break;

		case PAGE_SUPPORT:
			title = DmmSdkCore.getWebViewTitleConfig().getSupport();
			break;

		case PAGE_INQUIRY:
			title = DmmSdkCore.getWebViewTitleConfig().getInquiry();
			break;

		case PAGE_SETTING:
			title = DmmSdkCore.getWebViewTitleConfig().getSetting();
			break;

		case PAGE_INVITE:
			title = DmmSdkCore.getWebViewTitleConfig().getInvite();
			break;

		case PAGE_PAYMENT:
			// Payment is the only page whose title comes from the app's string resources rather
			// than the title config.
			title = getResources().getString(getIdentifier("string", "page_title_payment"));
			break;

		case PAGE_POINT:
			title = DmmSdkCore.getWebViewTitleConfig().getPoint();
			break;

		default:
			Map<String, Object> prms = new HashMap<String, Object>();
			prms.put("__EXCEPTION", new RuntimeException("Unknown page type specified."));
			dispatchTaskEvent(260, prms);
			finish();
			title = null;
			break;
		}

		return title;
	}

	/**
	 * JavascriptInterfaceを取得するゲッター<br>
	 * 別にsetは設けない
	 *
	 * @return JavascriptInterface
	 */
	protected DmmJavascriptInterface getJavascriptInterface() {
		return this.javascriptInterface;
	}

	/**
	 * WebViewでcloseコマンドを実行したとき、実行される処理です。<br>
	 * WebViewのHTMLで設定されたresponse_codeをインテントのresultCodeに設定し、Activityを終了させることです。
	 *
	 * @param params 各画面で設定されたレスポンスコードでActivityを終了させます。
	 */
	private void onCloseCommand(Map<String, Object> params) {

		// 引数を確認する
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			// Logs each key, value and value class, for example "response_code -> ok[class
			// java.lang.String]".
			Log.d(TAG, entry.getKey() + " -> " + entry.getValue() + "[" + (entry.getValue() == null ? null : entry.getValue().getClass()) + "]");
		}

		// 引数の中にresponse_codeがあるか有無のチェック
        String responseCode = "";
		// A missing response_code leaves the code empty, which matches none of the branches below.
		if (params.get("response_code") != null) {
            responseCode = params.get("response_code").toString();
		}

		// 戻り値用
		Map<String, Object> parameters = new HashMap<String, Object>();

		// それぞれのウインドウごとに
		switch (getPage()) {
		case PAGE_PAYMENT:
			// Only the payment and invite pages return a value, under __RESULT; other pages send
			// an empty map.
			parameters.put("__RESULT", params.get("payment_id"));
			break;
		case PAGE_INVITE:
			parameters.put("__RESULT", params.get("recipientIds"));
			break;
		case PAGE_PROFILE:
			// Profile sets RESULT_OK here, but a recognised response_code below overrides it.
			setResult(Activity.RESULT_OK);
			break;
		}

		// ResponseCodeから必要なイベントを取得し、イベント発行
		if (responseCode.equals("cancel")) {
			// cancelイベントの発行
			dispatchTaskEvent(259, parameters);
			setResult(Activity.RESULT_CANCELED);
		} else if (responseCode.equals("ok")) {
			// okイベントの発行
			dispatchTaskEvent(258, parameters);
			// Example: on PAGE_PAYMENT with {response_code: ok, payment_id: 42}, this dispatches
			// 258 with {__RESULT: 42}, sets RESULT_OK and then finishes.
			setResult(Activity.RESULT_OK);
		} else if (responseCode.equals("ng") || responseCode.equals("error")) {
			// errorイベントの発行
			dispatchTaskEvent(260, parameters);
			setResult(Activity.RESULT_CANCELED);
		}

		// The activity closes on every close command. An unrecognised response_code sends no event
		// and leaves the result as it was set earlier.
		finish();
	}

	/*
	 * Intentから表示するページを判断します。
	 */
	private int getPage() {
		// A missing KEY_PAGE extra reads as 0, which matches no page constant and so takes each
		// switch's default branch.
		return getIntent().getExtras().getInt(KEY_PAGE);
	}

	/**
	 * テンプレートメソッド<br>
	 * WebViewActivityForOAuthでアカウント連携判定に使用するのでクラス識別IDを設定してください。<br>
	 * 識別IDが存在しない場合はOAuth判定を行わずに処理が継続します。
	 *
	 * @see com.galratix.asdk.api.ui.WebViewActivity#getClassType()
	 */
	@Override
	protected int getClassType() {

		int result = 0;
		// Unknown page values return 0.
		switch (getPage()) {
		case PAGE_PROFILE:
			result = 257;
			break;

		case PAGE_SUPPORT:
			result = 261;
			break;

		case PAGE_INQUIRY:
			result = 262;
			break;

		case PAGE_SETTING:
			result = 260;
			break;

		case PAGE_INVITE:
			result = 258;
			break;

		case PAGE_PAYMENT:
			result = 259;
			break;

		case PAGE_POINT:
			result = 263;
			break;

		default:
			break;
		}

		return result;
	}

	@Override
	protected void startBrowser() {
		super.startBrowser();
		// Set after super so the flag records that the page has been opened; both auth callbacks
		// check it.
		resume = true;
	}

	/**
	 * テンプレートメソッド<br>
	 * 継承先でオーバーライドしてください
	 */
	@Override
	protected WebViewClient newWebViewClient() {
		return new DmmWebViewClient2();
	}


	/**
	 * releaseモードでは自動ログインを行い、それ以外では保存済みの認証情報で認証成功として扱う
	 *
	 * @see com.galratix.asdk.api.ui.WebViewActivity#isAutoLogin(java.lang.String)
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void isAutoLogin(String subCode) {

        // Marks that an authentication has just started, so onResume consumes one resume without
        // authenticating again.
        auth = true;
		// Only development mode "release" goes through super's automatic login. Every other mode
		// treats the stored unique id and secure id as a successful login.
		if ("release".equals(DmmSdk.getSettings().getDevelopmentMode())) {
			super.isAutoLogin(null);

		} else {
			String userId = DmmSdkCore.getSettings().getUniqueId();
			String secureId = DmmSdkCore.getSettings().getSecureId();

			this.onDmmAutoAuthSuccess(userId, secureId);
		}
	}

	@Override
	protected void onResume() {
        // Trace: the first resume after the page opens finds auth true and clears it. A resume
        // after an external link finds startPortal true and authenticates again, which sets auth
        // once more.
        if(resume) {
            if (auth) {
                auth = false;
            } else if (startPortal) {
                startPortal = false;
                isAutoLogin(null);
            }
        } else {
            resume = false;
        }

		super.onResume();
	}

	/**
	 * WebViewClientのコードをここに色々と移動
	 *
	 */
	private class DmmWebViewClient2 extends DmmWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "link url : " + url);

			boolean result = true;
			try {
				// These are substring matches, so any URL that contains one of these fixed
				// addresses opens externally; for example, a legal commerce address followed by an
				// app id.
				if (url.contains(URL_PRIVACY) || url.contains(URL_SUPPORT) || url.contains(URL_ONLINEGAME_SERVICE) || url.contains(URL_LEGALCOMMERCE_COM) || url.contains(URL_LEGALCOMMERCE_COJP)) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // 外部ブラウザで開く

                    startPortal = true;
					// startPortal was set just before this, so the next onResume re-runs
					// authentication after the user comes back.
					startActivity(intent);
				} else {
					// Other links go through DmmWebViewClient's own handling.
					result = super.shouldOverrideUrlLoading(view, url);
				}

			} catch (ActivityNotFoundException e) {
				Map<String, Object> prms = new HashMap<String, Object>();
				prms.put("__EXCEPTION", e);
				// When no app can open the link, error event 260 carries the exception, and result
				// stays true, so the WebView does not load the link either.
				dispatchTaskEvent(260, prms);
			}

			return result;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);

			Map<String, Object> prms = new HashMap<String, Object>();
			// Every load error reported to this client dispatches event 260 with the error code
			// and description; the activity stays open.
			prms.put("__EXCEPTION", new HttpResponseException(errorCode, description));
			dispatchTaskEvent(260, prms);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
	}


    /**
     * Cookie認証情報Set
     */
    private void setCookieAuthInfo() {

        // Sandbox modes use a single DVAL cookie taken from the secure id. All other modes need
        // both the secure id and the unique id.
        if ("sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())
                || "guest_sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())) {
            // sandboxの場合

            String dval = DmmSdkCore.getSettings().getSecureId();

            // DVALのセット
            if (dval != null && !"".equals(dval)) {
                // Cookies are reset only when new values exist; if the ids are missing, the
                // earlier cookies remain.
                CookieUtil.resetCookie(this);
                CookieUtil.setCookie(this, "DVAL", dval);
            }

        } else {
            // sandbox以外の場合

            String secidVal = DmmSdkCore.getSettings().getSecureId();
            String dmmAppUid = DmmSdkCore.getSettings().getUniqueId();


            if (secidVal != null && !"".equals(secidVal)
                    && dmmAppUid != null && !"".equals(dmmAppUid)) {
                // 各種Cookieキーのセット
                CookieUtil.resetCookie(this);
                CookieUtil.setCookie(this, "secid", secidVal);
                CookieUtil.setCookie(this, "dmm_app_uid", dmmAppUid);
            }
        }
    }

    /**
     * BackKeyで戻る場合はCANCELイベントを発行する
     */
    @Override
    public void onBackPressed() {
        // Back always counts as cancel: event 259 with no parameters and RESULT_CANCELED, both set
        // before super handles the key.
        dispatchTaskEvent(259, null);
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
