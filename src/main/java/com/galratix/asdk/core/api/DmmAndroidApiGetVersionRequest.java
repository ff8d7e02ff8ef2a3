/*
 * Sends a GET, since getJson is not overridden, to the version path with app_id, and returns the
 * version string from the JSON body.
 */
package com.galratix.asdk.core.api;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmRequest;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーが保持するアプリの最新バージョンを取得する. 実行結果はバージョン文字列.
 */
public class DmmAndroidApiGetVersionRequest extends DmmRequest<String> {
    private String appId;

    public DmmAndroidApiGetVersionRequest(DmmApi api) {
        super(api);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    protected void buildEndpoint(Uri.Builder uri) {
        uri.path("/social/rest/android/version");
        uri.appendQueryParameter("app_id", appId);
    }

    @Override
    protected String getDmmResponse(HttpResponse response, Context context) throws IOException {
        // The body is read before the status check, so a failing status carries the server's text
        // in the HttpResponseException.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status != HttpStatus.SC_OK) {
            throw new HttpResponseException(status, body);
        }
        try {
            // A body that is not JSON, or has no version key, throws a JSONException. That becomes
            // an IOException, so callers see one failure type.
            return new JSONObject(body).getString("version");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
