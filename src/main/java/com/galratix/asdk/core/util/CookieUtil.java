/*
 * Clears or writes WebView cookies. setCookie targets the https origin of
 * DmmSdkCore.getWebViewHost, so mode and environment must be set first.
 */
package com.galratix.asdk.core.util;

import android.content.Context;
import android.webkit.CookieManager;

import com.galratix.asdk.core.DmmSdkCore;

/**
 * WebView画面のホストに認証用Cookieを設定する
 */
public final class CookieUtil {
    private CookieUtil() {
    }

    public static void resetCookie(Context context) {
        // Removes every cookie for every host, not only the SDK's; the null callback means no
        // completion notice.
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void setCookie(Context context, String name, String value) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie("https://" + DmmSdkCore.getWebViewHost(), name + "=" + value + "; path=/");
        cookieManager.flush();
    }
}
