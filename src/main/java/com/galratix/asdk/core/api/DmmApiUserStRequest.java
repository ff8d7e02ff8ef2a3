/*
 * Builds a GET for the user ST path with exploit_id and app_id as query parameters, and wraps the
 * raw response in DmmApiUserStResponse, which decides success. No status check happens here.
 */
package com.galratix.asdk.core.api;

import android.content.Context;
import android.net.Uri;

import com.galratix.asdk.api.DmmApi;
import com.galratix.asdk.api.DmmRequest;

import java.io.IOException;

import org.apache.http.HttpResponse;

/**
 * ユーザーのST(セキュリティトークン)を取得する
 */
public class DmmApiUserStRequest extends DmmRequest<DmmApiUserStResponse> {
    private String exploitId;
    private String appId;

    public DmmApiUserStRequest(DmmApi api) {
        super(api);
    }

    public void setExploitId(String exploitId) {
        this.exploitId = exploitId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    protected void buildEndpoint(Uri.Builder uri) {
        uri.path("/social/rest/user/st");
        // Both parameters come from setters and must be set before execute, because buildEndpoint
        // runs inside execute.
        uri.appendQueryParameter("exploit_id", exploitId);
        uri.appendQueryParameter("app_id", appId);
    }

    @Override
    protected DmmApiUserStResponse getDmmResponse(HttpResponse response, Context context) throws IOException {
        return new DmmApiUserStResponse(response);
    }
}
