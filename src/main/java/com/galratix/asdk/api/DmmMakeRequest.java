/*
 * Sends a signed POST to the gadgets makeRequest endpoint so the server relays form data to a
 * callback URL, and wraps the reply in a DmmMakeResponse. execute first refreshes the token st
 * when it is 30 minutes or more old. It then calls buildEndpoint, which writes the finished URL
 * into the url field, signs the request and runs it on the request API's HTTP client.
 * setCallbackUrl and setPostData must be called before execute, because buildEndpoint reads both
 * fields.
 */
package com.galratix.asdk.api;

import android.content.Context;
import android.net.Uri;
import android.net.Uri.Builder;

import com.galratix.asdk.core.DmmSdkCore;
import com.galratix.asdk.core.Log;
import com.galratix.asdk.core.api.DmmApiUserStRequest;
import com.galratix.asdk.core.api.DmmApiUserStResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;

public class DmmMakeRequest extends DmmRequest<DmmMakeResponse> {
	private String callbackUrl;
	private HashMap<String, String> postData;
	private String url;
	private String st;

	/**
	 * This is 30 minutes in milliseconds (30 × 60 × 1000), the token lifetime that checkStLimit
	 * tests against.
	 */
	private static final long ST_LIMIT_TIME = 1800000L;

	public DmmMakeRequest(DmmApi api) {
		super(api);
		st = DmmSdkCore.getSettings().getSt();
	}

	@Override
	protected String getJson(){ return null; }

	@Override
	protected DmmMakeResponse getDmmResponse(HttpResponse response, Context context) {
		try {
			return new DmmMakeResponse(this, response);
		} catch (IOException e) {
			e.printStackTrace();
			// The checked read failure is wrapped because this overridden signature declares no
			// exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void buildEndpoint(Uri.Builder uri) {
		// The builder passed in is not used. A fresh base URI is built here, and the result goes
		// to the url field that execute reads.
		Builder baseUri = getBaseUri();
		baseUri.appendPath("makeRequest");

		
		baseUri.appendQueryParameter("url", callbackUrl);
		baseUri.appendQueryParameter("httpMethod", "POST");
		baseUri.appendQueryParameter("headers", "application/x-www-form-urlencoded");
		String postParam = "";
		// Pairs are joined as key=value& with no per-pair encoding, in HashMap iteration order.
		// The whole string is then encoded once as the postData value. With {a=1} the loop gives
		// "a=1&", and the trailing ampersand is removed below.
		for (Map.Entry<String, String> entry : postData.entrySet()) {
			String keyvalue = entry.getKey() + "=" + entry.getValue();
			postParam += keyvalue;
			postParam += "&";
		}
		// An empty map leaves postParam empty, so the trim runs only when at least one pair was
		// added.
		if (postParam.endsWith("&")) {
			StringBuffer buffer = new StringBuffer(postParam);
			int index = buffer.lastIndexOf("&");

			postParam = buffer.deleteCharAt(index).toString();
		}
		baseUri.appendQueryParameter("postData", postParam);

		baseUri.appendQueryParameter("authz", "signed");
		baseUri.appendQueryParameter("contentType", "JSON");
		baseUri.appendQueryParameter("numEntries", "3");
		baseUri.appendQueryParameter("getSummaries", "false");
		baseUri.appendQueryParameter("signOwner", "true");
		baseUri.appendQueryParameter("signViewer", "true");
		baseUri.appendQueryParameter("container", "dmm");
		baseUri.appendQueryParameter("bypassSpecCache", "");
		baseUri.appendQueryParameter("getFullHeaders", "false");
		baseUri.appendQueryParameter("OAUTH_REQUEST_TOKEN", DmmSdkCore.getConsumer().getToken());
		baseUri.appendQueryParameter("OAUTH_REQUEST_TOKEN_SECRET", DmmSdkCore.getConsumer().getTokenSecret());
		// st is appended as raw text after the encoded parameters rather than through
		// appendQueryParameter, so it gets no further encoding.
		url = baseUri.toString() + "&st=" + st;
	}

	/**
	 * configure gadgets base uri
	 *
	 * @return uri
	 */
	@Override
	protected Builder getBaseUri(){
		Builder uri = new Builder();
		// Both sandbox modes use plain http. Every other mode, including null, uses https.
		if ("sandbox".equals(DmmSdk.getSettings().getDevelopmentMode())||
			"guest_sandbox".equals(DmmSdk.getSettings().getDevelopmentMode()) ) {
			uri.scheme("http");
		} else {
			uri.scheme("https");
		}
		uri.authority(DmmSdkCore.getSocialApiEndpoints().getHost());
		uri.path("/gadgets/");
		return uri;
	}


	@Override
	protected void preparePostOrPutRequest(HttpEntityEnclosingRequestBase request) throws UnsupportedEncodingException {

	}

	@Override
	public DmmMakeResponse execute(Context context) throws IOException {
		/* 30分経っていたらSTを更新 */
		if (!checkStLimit()) {
			DmmApiUserStRequest req = new DmmApiUserStRequest(DmmApi.getBatchApi());
			req.setExploitId(DmmSdkCore.getSettings().getUniqueId());
			req.setAppId(DmmSdk.getSettings().getAppId());
			// If the refresh fails, the old st and its update time are kept, and the request still
			// goes out with them.
			DmmApiUserStResponse res = req.execute(null);
			if (res.isSuccess()) {
				Log.d("com.galratix.asdk.api", "st update");
				DmmSdkCore.getSettings().setSt(res.getSt());
				DmmSdkCore.getSettings().setStUpdateTime(new Date());
				st = res.getSt();
			}
		}
		//build uri
		Builder uri = getBaseUri();
		buildEndpoint(uri);

		//build request
		DmmApi api = DmmApi.getRequestApi();
		Log.d("com.galratix.asdk.api", "[make request]");
		HttpRequestBase request = api.newHttpRequest("POST", url);
		this.signRequest(request);
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");



		//get response
		HttpResponse response = api.getHttpClient().execute(request);

		return getDmmResponse(response, context);
	}
	private boolean checkStLimit(){
		Date limitTime = new Date(DmmSdkCore.getSettings().getStUpdateTime().getTime() + ST_LIMIT_TIME);
		Date now = new Date();
		boolean ret = true;
		// A time equal to the limit already counts as expired. For example, a token updated at
		// time T expires at exactly T + 1800000 ms.
		if ( now.compareTo(limitTime) >= 0 ) {
			ret = false;
		}
		return ret;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	public void setPostData(HashMap<String, String> postData) {
		this.postData = postData;
	}

	public void setSt(String st) {
		this.st = st;
	}
}
