/*
 * Forwards debug messages unchanged to android.util.Log.d under the given tag.
 */
package com.galratix.asdk.core;

/**
 * SDK内のログ出力クラス
 */
public final class Log {
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }
}
