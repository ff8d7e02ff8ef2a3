/*
 * Writes SDK messages to the Android log at four levels under the single tag AIADSDK, so one
 * filter shows all of them.
 */
package com.zaltavik;

import android.util.Log;

/**
 * AI AD SDKのログ出力
 */
class __Log {
    private static final String TAG = "AIADSDK";

    static void v(String msg) {
        Log.v(TAG, msg);
    }

    static void d(String msg) {
        Log.d(TAG, msg);
    }

    static void w(String msg) {
        Log.w(TAG, msg);
    }

    static void e(String msg) {
        Log.e(TAG, msg);
    }
}
