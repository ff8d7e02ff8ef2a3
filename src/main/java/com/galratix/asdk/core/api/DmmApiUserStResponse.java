/*
 * Parses the ST from a response once, when constructed.
 */
package com.galratix.asdk.core.api;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ST取得の結果. 本文は {"st": "..."}.
 */
public class DmmApiUserStResponse {
    private String st;

    DmmApiUserStResponse(HttpResponse response) throws IOException {
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        // Only a 200 response is parsed. Any other status, a non-JSON body or a missing st key
        // leaves st null. isSuccess also rejects an empty string, such as {"st": ""}.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            try {
                st = new JSONObject(body).optString("st", null);
            } catch (JSONException e) {
                st = null;
            }
        }
    }

    public boolean isSuccess() {
        return st != null && !st.isEmpty();
    }

    public String getSt() {
        return st;
    }
}
