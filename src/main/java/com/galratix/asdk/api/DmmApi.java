/*
 * Hands out two fixed DmmApi instances that build GET or POST requests and send them with the
 * single HttpClient from DmmSdk.getDefaultHttpClient; in this code the batch and request instances
 * behave the same.
 */
package com.galratix.asdk.api;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * APIリクエストの生成と送信に使うHttpClientを提供する
 */
public class DmmApi {

    private static final DmmApi BATCH_API = new DmmApi();
    private static final DmmApi REQUEST_API = new DmmApi();

    private DmmApi() {
    }

    public static DmmApi getBatchApi() {
        return BATCH_API;
    }

    public static DmmApi getRequestApi() {
        return REQUEST_API;
    }

    /**
     * @param method "GET" または "POST"
     * @param url リクエストURL
     */
    public HttpRequestBase newHttpRequest(String method, String url) {
        if ("GET".equals(method)) {
            return new HttpGet(url);
        } else if ("POST".equals(method)) {
            return new HttpPost(url);
        }
        // Any other method, including lowercase get or null, ends here, because the comparisons
        // are exact.
        throw new IllegalArgumentException("Unsupported method: " + method);
    }

    public HttpClient getHttpClient() {
        return DmmSdk.getDefaultHttpClient();
    }
}
