/*
 * Keeps one Volley RequestQueue for the whole process, created on the first call and returned to
 * every later caller.
 */
package com.galratix.asdk.core.dxp.connection;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * アプリ全体で一つのRequestQueueを保持する
 */
public final class DxpRequestHolder {
    private static RequestQueue sQueue;

    private DxpRequestHolder() {
    }

    /**
     * @return 開始済みのRequestQueue(初回呼び出し時に生成)
     */
    public static synchronized RequestQueue newRequestQueue(Context context) {
        if (sQueue == null) {
            // Using the application context keeps the queue from holding on to the activity that
            // asked first.
            sQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return sQueue;
    }
}
