/*
 * Sends boot, sign-up and spend events as JSON POST bodies through HttpDispatcher. init must run
 * first, and until it does every event is dropped with a warning. Each event method wraps its
 * arguments in a PostParameter lambda. send then runs that lambda and the post on one shared
 * background thread, so events go out one at a time in call order.
 */
package com.zaltavik;

import android.Manifest;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AI ADへイベントを送信する. 送信はメインスレッド外で一件ずつ行う.
 */
public final class AIADSDK {

    /**
     * There is one worker thread, so a slow or hanging post delays every event queued after it.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private static Context sContext;

    private AIADSDK() {
    }

    /**
     * 送信に使うContextを保持する. 以降のイベントはこれを使う.
     *
     * @throws IllegalStateException INTERNET, ACCESS_NETWORK_STATE のパーミッションがない場合
     */
    public static void init(Context context) {
        AIADUtil.checkPermissions(context, Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // The application context is kept rather than the caller's, so this static field never
        // holds an Activity; if the permission check throws, the previous value stays.
        sContext = context.getApplicationContext();
    }

    public static void boot(final List<Long> eventIds) {
        send("/boot", context -> AIADUtil.createPostParameter(context, eventIds, null));
    }

    public static void signUp(final long eventId, String userId) {
        final Map<String, Object> params = new HashMap<>();
        params.put("memberId", userId);
        send("/sign_up", context -> AIADUtil.createPostParameter(context, eventId, params));
    }

    public static void spend(final long eventId, String userId, double price) {
        final Map<String, Object> params = new HashMap<>();
        params.put("memberId", userId);
        params.put("amount", price);
        send("/spend", context -> AIADUtil.createPostParameter(context, eventId, params));
    }

    /**
     * パラメータの作成(広告IDの取得を含む)と送信をメインスレッド外で行う
     */
    private static void send(final String path, final PostParameter parameter) {
        // The context is read once here, so the queued task uses the one current at call time even
        // if init runs again meanwhile.
        final Context context = sContext;
        if (context == null) {
            __Log.w("AIADSDK.init has not been called.");
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ResponseModel response = HttpDispatcher.dispatchPost(context, path, parameter.create(context).toString());
                    __Log.d(path + " -> " + response);
                } catch (JSONException e) {
                    __Log.e("JSON EXCEPTION:" + e.getMessage());
                }
            }
        });
    }

    private interface PostParameter {
        JSONObject create(Context context) throws JSONException;
    }
}
