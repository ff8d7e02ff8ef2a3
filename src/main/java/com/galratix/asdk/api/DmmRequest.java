/*
 * Base for OAuth-signed social API calls. execute takes the base URI and lets the subclass add the
 * path and query, then picks GET or POST from getJson and attaches the JSON body. It signs the
 * request, sends it through the DmmApi client and hands the raw response to the subclass parser.
 */
package com.galratix.asdk.api;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.core.DmmSdkCore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;

/**
 * ソーシャルAPIへのOAuth署名付きリクエスト.<br>
 * {@link #getJson()} が null の場合はGET、それ以外はそのJSONを本文とするPOSTで送信する.
 *
 * @param <T> レスポンスの型
 */
public abstract class DmmRequest<T> {

    private final DmmApi api;

    protected DmmRequest(DmmApi api) {
        this.api = api;
    }

    /**
     * @return POSTするJSON、GETの場合は null(既定)
     */
    protected String getJson() {
        return null;
    }

    protected abstract T getDmmResponse(HttpResponse response, Context context) throws IOException;

    /**
     * APIのパスとパラメータを付加する
     */
    protected abstract void buildEndpoint(Uri.Builder uri);

    protected Uri.Builder getBaseUri() {
        Uri.Builder uri = new Uri.Builder();
        String mode = DmmSdk.getSettings().getDevelopmentMode();
        // Sandbox modes use http; every other mode, null included, uses https. For example,
        // guest_sandbox with any environment gives http to a host with the sbx- prefix.
        uri.scheme("sandbox".equals(mode) || "guest_sandbox".equals(mode) ? "http" : "https");
        uri.authority(DmmSdkCore.getSocialApiEndpoints().getHost());
        return uri;
    }

    protected void preparePostOrPutRequest(HttpEntityEnclosingRequestBase request) throws UnsupportedEncodingException {
        request.setEntity(new StringEntity(getJson(), "UTF-8"));
        request.setHeader("Content-Type", "application/json; charset=utf-8");
    }

    public T execute(Context context) throws IOException {
        Uri.Builder uri = getBaseUri();
        buildEndpoint(uri);
        // This one value picks the method. The later cast holds because newHttpRequest returns an
        // HttpPost for POST.
        String json = getJson();
        HttpRequestBase request = api.newHttpRequest(json == null ? "GET" : "POST", uri.build().toString());
        if (json != null) {
            preparePostOrPutRequest((HttpEntityEnclosingRequestBase) request);
        }
        // Signing comes after the URI, method, body and headers are set, so the request that is
        // signed is the request that is sent. An OAuthException is rethrown as an IOException.
        signRequest(request);
        return getDmmResponse(api.getHttpClient().execute(request), context);
    }

    /**
     * {@link DmmSdkCore#getConsumer()} でOAuth署名する
     */
    protected void signRequest(HttpRequestBase request) throws IOException {
        try {
            DmmSdkCore.getConsumer().sign(request);
        } catch (OAuthException e) {
            throw new IOException(e);
        }
    }
}
