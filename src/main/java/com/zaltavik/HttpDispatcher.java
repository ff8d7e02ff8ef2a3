/*
 * Posts a JSON event payload to the tracking host and turns the reply into a ResponseModel.
 * dispatchPost returns null on every failure: an empty path or body, no active network, an I/O
 * error, or a reply that is not JSON with an id string and a doSync boolean. It blocks on network
 * I/O, so it has to run off the main thread.
 */
package com.zaltavik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class HttpDispatcher {

    /**
     * イベントの実施Postリクエスト
     *
     * @param context {@link Context}
     * @param path API path
     * @param json parameter JSONString
     * @return {@link ResponseModel}
     */
    @Nullable
    public static ResponseModel dispatchPost(@NonNull Context context,
                                             @NonNull String path,
                                             @NonNull String json) {
        /* パラメータが無いとか、そもそもURLが無い場合 */
        if (path.isEmpty() || json.isEmpty()) {
            return null;
        }

        /* 接続が無い場合 */
        if (!isConnected(context)) {
            __Log.w("connection was not arrive.");
            return null;
        }

        // path is appended as it is, so it needs its own leading slash. For example, "/x" gives
        // HOST + "/api/app/ev/x".
        String urlStr = BuildConfig.HOST + "/api/app/ev" + path;

        __Log.d("URL:" + urlStr);
        __Log.d("json:\n" + json);

        try {
            URL url = new URL(urlStr);
            /* 通信の準備 */
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            try {
                conn.setRequestMethod("POST");
                /* リクエストボディ送信の為、trueにする */
                conn.setDoOutput(true);
                /* 既定のチャンク長でチャンク転送する */
                conn.setChunkedStreamingMode(0);
                conn.setRequestProperty(
                        "Content-Type",
                        "application/json; charset=utf-8");

                /* バッファに書き込んで送信する */
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(json.getBytes());
                os.flush();
                // This connect has no effect, because getOutputStream already opened the
                // connection.
                conn.connect();

                int responseCode = conn.getResponseCode();
                __Log.d("response code: " + responseCode);

                // getInputStream throws for status codes of 400 and above. Such replies go to the
                // IOException branch and return null, even though their code was logged.
                String response = AIADUtil.convertToString(conn.getInputStream());
                try {
                    JSONObject resObj = new JSONObject(response);
                    return new ResponseModel(responseCode,
                            resObj.getString("id"),
                            resObj.getBoolean("doSync"));
                } catch (JSONException e) {
                    __Log.e("JSON PARSE EXCEPTION:" + e.getMessage());
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The connection is released whether parsing succeeded or not, and a value
                // returned inside the try is still delivered.
                conn.disconnect();
            }

        } catch (MalformedURLException ignored) {
        } catch (IOException ignored) {
        }

        return null;
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means there is no default network, so it is treated as offline.
        return (info != null && info.isConnected());
    }
}
