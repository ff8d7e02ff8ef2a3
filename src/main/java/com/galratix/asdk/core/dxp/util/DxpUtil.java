/*
 * Static helpers for the banner and offer wall features. They build request parameters from the
 * SDK settings and start connection objects that report back asynchronously through listeners, and
 * runWallConversion chains two such requests: it fetches a conversion id, then sets it. Scheme and
 * host come from the release type and settings, and banner redirects open in other apps or the
 * store app. The offer wall is a WebView dialog whose client reads substring lists from cookies
 * when a page finishes and uses them to decide which links leave the WebView.
 */
package com.galratix.asdk.core.dxp.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.dxp.connection.DxpApiError;
import com.galratix.asdk.core.dxp.connection.DxpBannerClickConnection;
import com.galratix.asdk.core.dxp.connection.DxpBannerInfoConnection;
import com.galratix.asdk.core.dxp.connection.DxpGetConversionConnection;
import com.galratix.asdk.core.dxp.connection.DxpListener;
import com.galratix.asdk.core.dxp.connection.DxpSetConversionConnection;
import com.galratix.asdk.core.dxp.entity.DxpApiResult;
import com.galratix.asdk.core.dxp.entity.DxpBannerInfo;
import com.galratix.asdk.core.dxp.entity.DxpConversion;
import com.galratix.asdk.core.dxp.entity.DxpSetConversion;
import com.galratix.asdk.core.dxp.view.DxpOfferWallDialog;
import com.galratix.asdk.core.util.AppStoreUtil;
import com.galratix.asdk.core.util.Util;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DxpUtil {

	private static final String TAG = "com.galratix.asdk.core.dxp.util";

	/**
	 * Production host; getDxpHost swaps in one of the three hosts below for sandbox, dev or stg
	 * settings.
	 */
	private static final String DXP_API_HOST = "dxp.example";
	private static final String DXP_API_HOST_DEVELOP = "devph2-dxp.example";
	private static final String DXP_API_HOST_SANDBOX = "sbx-dxp.example";
	private static final String DXP_API_HOST_STAGING = "stg-dxp.example";
	
	/**
	 * Placeholders: 1 is the scheme, 2 the host, 3 the app id sent as app_id_from and 4 the user
	 * id; loadOfferWallUrl fills them.
	 */
	private static final String OFFER_WALL_URL_FORMAT = "%1$s://%2$s/offerwall?app_id_from=%3$s&user_id=%4$s&device=android_app";
	/**
	 * Ends at the query mark, so a startsWith check matches a click-report URL with any query
	 * string.
	 */
	private static final String OFFER_WALL_CLICK_URL_FORMAT = "%1$s://%2$s/offerwall/click?";

	/**
	 * Names of the cookies whose URL-encoded, comma-separated values feed isContainFormat.
	 */
	private static final String COOKIE_KEY_SP_GAME_FORMAT = "format_value";
	private static final String COOKIE_KEY_SP_GAME_EX_FORMAT = "ex_format_value";

	/**
	 * Nothing is returned. The parsed DxpBannerInfo or the error arrives later through the
	 * listeners passed in, and unlike in runBannerClick these get no default when null.
	 */
	public static void runGetBannerInfo(Context context, DxpListener<DxpBannerInfo> listener, Response.ErrorListener errorListener){
		Log.d(TAG, "#### DmmBannerButton runGetBannerInfo()" );

		Map<String, String> param = new HashMap<String, String>();
		// Sent as banner_app_id here, whereas the conversion lookup sends the app id as app_id.
		param.put("banner_app_id", DmmSdk.getSettings().getAppId());
		param.put("user_id", DmmSdk.getSettings().getUserId());
		param.put("device", "android_app");

		DxpBannerInfoConnection<DxpBannerInfo> con = 
				new DxpBannerInfoConnection<DxpBannerInfo>(context, param, DxpBannerInfo.class, listener, errorListener);
		con.connection();
	}

	/**
	 * Sends a click report to clickApiUrl. A null listener or errorListener is replaced by one
	 * that only logs, so callers may pass null for either.
	 */
	public static void runBannerClick(Context context, String clickApiUrl, DxpListener<DxpApiResult> listener, Response.ErrorListener errorListener){
		Log.d(TAG, "#### DmmBannerButton runBannerClick()" );

		if(listener == null) {
			listener = new DxpListener<DxpApiResult>() {

				@Override
				public void onResponse(DxpApiResult dxpBannerInfo) {
					Log.d(TAG, "#### バナークリック送信成功");
				}
				@Override
				public void onErrorResponse(DxpApiError error) {
					Log.d(TAG, "#### DxP APIエラー");
				}

			};
		}

		if(errorListener == null) {
			errorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					Log.d(TAG, "#### 通信エラー : "+error.getMessage());
				}
			};
		}

		// Any exception while building or starting the connection is printed and swallowed, and
		// neither listener hears of it.
		try {
			DxpBannerClickConnection<DxpApiResult> con =
					new DxpBannerClickConnection<DxpApiResult>(context, clickApiUrl, DxpApiResult.class, listener, errorListener);

			con.connection();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the conversion id for the configured user and app and passes it to onComplete. API
	 * errors pass through unchanged, and transport errors are wrapped as ERROR_VOLLEY with the
	 * Volley message, so the listener only ever sees DxpApiError. The listener is called without a
	 * null check, so it must be non-null.
	 */
	public static void runGetConversionId(Context context, final GetConversionListener listener){

		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id", DmmSdk.getSettings().getUserId());
		params.put("app_id", DmmSdk.getSettings().getAppId());

		DxpGetConversionConnection<DxpConversion> conn = new DxpGetConversionConnection<DxpConversion>(context,
				params, DxpConversion.class, new DxpListener<DxpConversion>() {
			@Override
			public void onResponse(DxpConversion conversion) {
				Log.d(TAG, "#### runGetConversionId : " + conversion.getConversionId());
				listener.onComplete(conversion.getConversionId());
			}

			@Override
			public void onErrorResponse(DxpApiError error) {
				Log.d(TAG, "#### runGetConversionId_errorCode : " + error.getErrorCode());
				Log.d(TAG, "#### runGetConversionId_errorMsg : " + error.getErrorMessage());
				listener.onFailure(error);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				listener.onFailure(new DxpApiError(DxpApiError.ERROR_VOLLEY, volleyError.getMessage()));
			}
		});
		
		conn.connection();

	}

	/**
	 * Two chained requests: the id from runGetConversionId is posted as conversion_id, and the
	 * parsed DxpSetConversion goes to onComplete. A null listener is allowed and silently drops
	 * every outcome.
	 */
	public static void runWallConversion(final Context context, final WallConversionListener listener) {

		runGetConversionId(context, new GetConversionListener() {
			@Override
			public void onComplete(String conversionId) {

				Map<String, String> params = new HashMap<String, String>();
				params.put("conversion_id", conversionId);

				DxpSetConversionConnection<DxpSetConversion> conn = new DxpSetConversionConnection<DxpSetConversion>(
						context,
						params, 
						DxpSetConversion.class, 
						new DxpListener<DxpSetConversion>() {
							@Override
							public void onResponse(DxpSetConversion response) {
								if(listener != null) {
									listener.onComplete(response);
								}
							}
				
							@Override
							public void onErrorResponse(DxpApiError error) {
								if(listener != null) {
									listener.onFailure(error);
								}
							}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						if(listener != null) {
							listener.onFailure(new DxpApiError(DxpApiError.ERROR_VOLLEY, volleyError.getMessage()));
						}
					}
				});

				conn.connection();
			}

			@Override
			public void onFailure(DxpApiError error) {
				if(listener != null) {
					// When the id lookup fails with ERROR_906003, the second request is skipped
					// and onComplete gets null instead of a failure. Every other error, including
					// wrapped transport errors, goes to onFailure.
					if(error.getErrorCode() == DxpApiError.ERROR_906003){
						listener.onComplete(null);
					}else{
						listener.onFailure(error);
					}
				}
			}

		});
	}


	/**
	 * Plain http only when Util.isDevelopRelease is true, otherwise https.
	 */
	public static String getDxpScheme() {
		return Util.isDevelopRelease() ? "http" : "https";
	}

	/**
	 * Development mode wins over environment. For example, mode guest_sandbox with environment stg
	 * gives the sandbox host, no sandbox mode with stg gives staging, and any other combination
	 * gives production.
	 */
	public static String getDxpHost() {
		String url = DXP_API_HOST;
		if("sandbox".equals(DmmSdk.getSettings().getDevelopmentMode()) || "guest_sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())) {
			url = DXP_API_HOST_SANDBOX;
		} else if("dev".equals(DmmSdk.getSettings().getEnvironment())) {
			url = DXP_API_HOST_DEVELOP;
		} else if("stg".equals(DmmSdk.getSettings().getEnvironment())) {
			url = DXP_API_HOST_STAGING;
		}
		return url;
	}

	private static final String SCHEME_HTTP = "http";
	private static final String SCHEME_HTTPS = "https";
	
	/**
	 * Shown as a toast when a store link is followed in a sandbox mode, to say the store top opens
	 * there instead of the app detail page.
	 */
	private static final String DXP_SANDBOX_FORWARD_DETAIL_MESSAGE = 
			"サンドボックス環境ではSAMPLE GAMESストアトップへ遷移します。\n"
			 + "サービス環境では指定したアプリの詳細画面に遷移します。";

	public static void forwardBannerItem(Context context, String redirectUrl){
		if(URLUtil.isHttpUrl(redirectUrl) || URLUtil.isHttpsUrl(redirectUrl)){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			
			intent.setData(Uri.parse(redirectUrl));
			context.startActivity(intent);
			
		} else if(redirectUrl.startsWith("dmmgamestore://netgame")){

			try{				
				// Called only to probe whether the store app is installed, and its return value is
				// unused. A NameNotFoundException sends the user to the store download instead.
				AppStoreUtil.getStoreAppPackageInfo(context);

				String developmentMode = DmmSdk.getSettings().getDevelopmentMode();
		      	// In sandbox modes the store top opens instead of the linked page, so the link
		      	// target itself is ignored.
		      	if("sandbox".equals(developmentMode) || "guest_sandbox".equals(developmentMode)) {
		      		Intent intent = AppStoreUtil.getStoreTopLaunchIntent(context);
		      		Toast.makeText(context, DXP_SANDBOX_FORWARD_DETAIL_MESSAGE, Toast.LENGTH_LONG).show();
			      	if(intent != null) {
			      		context.startActivity(intent);
			      	}
		      	} else {
		      		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));        
			      	if(intent != null) {
			      		context.startActivity(intent);
			      	}
		      	}
			}catch(PackageManager.NameNotFoundException e){
				AppStoreUtil.forwardStoreDownload(context);
			}
		}else{
			Log.d(TAG, "#### URL is invalid.");
		}
	}






	/**
	 * Dialog出力用
	 */
	public static void showOfferWallDialog(Context context) {

		// A FragmentActivity shows a DxpOfferWallDialog through its support fragment manager under
		// the tag offerWall. Any other Context gets the AlertDialog from createOfferWallDialog.
		if(context instanceof FragmentActivity) {
			Log.d(TAG, "#### from FragmentActivity");
			DxpOfferWallDialog dialog = new DxpOfferWallDialog();
			dialog.show(((FragmentActivity)context).getSupportFragmentManager(), "offerWall");
		} else {
			Log.d(TAG, "#### from Activity");
			createOfferWallDialog(context).show();
		}
	}


	/**
	 * Dialog内容生成
	 */
	public static Dialog createOfferWallDialog(final Context context) {

		// Both clients are attached before the URL loads, so even the first page goes through the
		// cookie reading and link handling.
		WebView webView = new WebView(context);
		setDxpWebViewClient(context, webView);
		setDxpWebViewChromeClient(webView);
		loadOfferWallUrl(webView);
		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		ab.setView(webView);

		ab.setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});

		return ab.create();
	}


	/**
	 * web view load
	 */
	public static void loadOfferWallUrl(WebView webView) {
		if(webView != null) {
			String url = String.format(OFFER_WALL_URL_FORMAT,
					getDxpScheme(),
					getDxpHost(),
					DmmSdk.getSettings().getAppId(),
					DmmSdk.getSettings().getUserId());
			Log.d(TAG, "#### load url : " + url);
			webView.loadUrl(url);
		}
	}

	/**
	 * web view client
	 */
	public static void setDxpWebViewClient(final Context context, final WebView webView) {
		// The client's two arrays carry state from onPageFinished to shouldOverrideUrlLoading for
		// this WebView only. They start null, so no http(s) link leaves the WebView until a
		// finished page has set format_value.
		if(webView != null) {
			webView.setWebViewClient(new WebViewClient() {

				// Replaced, not merged, each time a finished page's cookies include format_value,
				// and kept when a later page lacks it.
				String[] spGameFormatArray;

				String[] spGameExFormatArray;


				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					Log.d(TAG, "#### onPageStarted url : " + url);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {

					Log.d(TAG, "#### onPageFinished url : " + url);
					super.onPageFinished(view, url);

					try {
						// Cookies for the finished URL come as name=value pairs joined by
						// semicolons. For example, format_value=a%2Cb decodes to a,b and splits
						// into [a, b].
						if(CookieManager.getInstance().getCookie(url) != null) {
							String[] cook = CookieManager.getInstance().getCookie(url).split(";");
							for(String cookie : cook) {
								Log.d(TAG, "#### cookie :" + cookie.trim());
								// Only the text between the first and second equals signs becomes
								// the value. A matching cookie with nothing after its equals sign
								// throws at index 1, and the catch below logs it, so the rest of
								// this page's cookies go unread.
								String[] cookieParam = cookie.trim().split("=");
								if(COOKIE_KEY_SP_GAME_FORMAT.equals(cookieParam[0])) {
									spGameFormatArray = URLDecoder.decode(cookieParam[1], "UTF8").split(",");
								} else if(COOKIE_KEY_SP_GAME_EX_FORMAT.equals(cookieParam[0])) {
									spGameExFormatArray = URLDecoder.decode(cookieParam[1], "UTF8").split(",");
								}
							}
						} else {
							Log.d(TAG, "#### Cookie Empty.");
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					Log.d(TAG, "#### shouldOverrideUrlLoading url : " + url);

					// Rebuilt per call for both schemes from the current host, so a click-report
					// URL is recognised whichever scheme the page uses.
					String clickUrlHttp = String.format(OFFER_WALL_CLICK_URL_FORMAT, SCHEME_HTTP, getDxpHost());
					String clickUrlHttps = String.format(OFFER_WALL_CLICK_URL_FORMAT, SCHEME_HTTPS, getDxpHost());

					boolean bln = false;

					// Click-report URLs are never intercepted and load inside the WebView. Other
					// http(s) links leave it only when they contain one of the cookie substrings.
					if(url.startsWith(clickUrlHttp) || url.startsWith(clickUrlHttps)) {
						Log.d(TAG, "#### クリック送信API処理なのでフックしない");
					} else if(URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {

						if(isContainFormat(url, spGameFormatArray, spGameExFormatArray)) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);

							intent.setData(Uri.parse(url));
							context.startActivity(intent);

							bln = true;
						} else {
							Log.d(TAG, "#### WebView内遷移(other)");
						}
						
						
					} else if(url.startsWith("dmmgamestore://netgame")) {

						try {
							
							AppStoreUtil.getStoreAppPackageInfo(context);

							String developmentMode = DmmSdk.getSettings().getDevelopmentMode();
					      	if("sandbox".equals(developmentMode) || "guest_sandbox".equals(developmentMode)) {
					      		Intent intent = AppStoreUtil.getStoreTopLaunchIntent(context);
					      		Toast.makeText(context, DXP_SANDBOX_FORWARD_DETAIL_MESSAGE, Toast.LENGTH_LONG).show();
					      		if(intent != null) {
					      			context.startActivity(intent);
					      		}
					      	} else {
					      		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					      		if(intent != null) {
					      			context.startActivity(intent);
					      		}
					      	}
							
					      	bln = true;
						} catch (PackageManager.NameNotFoundException e) {
							AppStoreUtil.forwardStoreDownload(context);
							bln = true;
						}
					} else {
						Log.d(TAG, "#### WebView内遷移(other)");
					}

					// Returning true stops the WebView from loading the URL. Otherwise the
					// superclass default lets it load in place.
					if(bln) {
						return true;
					} else {
						return super.shouldOverrideUrlLoading(view, url);
					}
				}
			});
		}
	}

	/**
	 * SPゲーム判定
	 */
	public static boolean isContainFormat(String url, String[] format, String[] exFormat) {

		// Returns true when url contains any entry of format or, failing that, any entry of
		// exFormat. A null format returns false at once without checking exFormat, so with format
		// null and exFormat [x], even a url containing x gives false.
		boolean bln = false;

		if(format != null) {
			for(String fmt : format) {
				Log.d(TAG, "#### format : " + fmt);
				if(url.contains(fmt)) {
					return true;
				}
			}
		} else {
			Log.d(TAG, "#### format is null.");
			return bln;
		}

		if(exFormat == null) {
			Log.d(TAG, "#### exFormat is null.");
			return bln;
		}

		for(String efmt : exFormat) {
			Log.d(TAG, "#### exFormat : " + efmt);
			if(url.contains(efmt)) {
				return true;
			}
		}

		return bln;
	}



	/**
	 * web view chrome client
	 */
	public static void setDxpWebViewChromeClient(final WebView webView) {
		// Console messages from offer wall pages go to the SDK log with their source and line.
		// Returning true marks them handled, so the default console output is skipped.
		if(webView != null) {
			webView.setWebChromeClient(new WebChromeClient(){
				@Override
				public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
					Log.d(TAG, "#### onConsoleMessage, " + consoleMessage.sourceId() + "[" + consoleMessage.lineNumber() + "] " + consoleMessage.message());
					return true;
				}
			});
		}
	}


	/**
	 * Callback for runGetConversionId. onComplete gets the id, and onFailure gets either an API
	 * error or a transport error wrapped as ERROR_VOLLEY.
	 */
	public static interface GetConversionListener {

		public void onComplete(String conversionId);

		public void onFailure(DxpApiError error);

	}

	/**
	 * Callback for runWallConversion. onComplete receives null when the id lookup failed with
	 * ERROR_906003.
	 */
	public static interface WallConversionListener {

		public void onComplete(DxpSetConversion result);

		public void onFailure(DxpApiError error);

	}
}
