/*
 * Captures the status code and the whole body when constructed, so the entity stream is read once
 * and the getters need no open connection.
 */
package com.galratix.asdk.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * makeRequestの結果. サーバーが返したステータスと本文を保持する.
 */
public class DmmMakeResponse {
    private final int statusCode;
    private final String body;

    public DmmMakeResponse(DmmMakeRequest request, HttpResponse response) throws IOException {
        statusCode = response.getStatusLine().getStatusCode();
        // With no entity the body stays null rather than becoming an empty string.
        body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
