/*
 * Static helpers with no shared state. They cover typed map reads, joining, and converting between
 * cookie strings and Apache HttpClient cookies. They also find a DmmNavigationView in a view tree,
 * ellipsize text across several lines, check the SDK's environment and development mode, and
 * detect first boot.
 */
package com.galratix.asdk.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galratix.asdk.api.DmmDauTimerTask;
import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.ui.DmmNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.DateUtils;

public final class Util {
    private Util() {
    }

    /**
     * 引数の dictionary からキーに関連づくintを返す
     */
    @SuppressWarnings("unchecked")
    public static <TKey> int getInt(Map<TKey, ?> data,
                                    TKey key, int defaultValue) {
        // A missing key or a null value gives defaultValue; a value of another type throws
        // ClassCastException.
        Integer value = (Integer) data.get(key);
        return value != null ? value : defaultValue;
    }

    /**
     * iterable の要素全てを文字列表現にして glue で連結した文字列を返す
     *
     * @param iterable 連結する各要素を返すiterable
     * @param glue     連結に使う区切り文字など
     * @return 連結されてできた文字列
     */
    public static String join(Iterable<?> iterable, String glue) {
        StringBuilder builder = new StringBuilder();
        for (Object v : iterable) {
            // Glue is added only once the builder holds text, so joining the items "" and "a" with
            // "," gives "a", not ",a"; a null item throws NullPointerException.
            if (builder.length() > 0) {
                builder.append(glue);
            }
            builder.append(v.toString());
        }
        return builder.toString();
    }

    /**
     * 引数の dictionary からキーに関連づくboolをを返す
     */
    @SuppressWarnings("unchecked")
    public static <TKey> boolean getBoolean(Map<TKey, ?> data,
                                            String key, boolean defaultValue) {
        // The key is typed String whatever TKey is; a missing or null value gives defaultValue.
        Boolean value = (Boolean) data.get(key);
        return value != null ? value : defaultValue;
    }

    public static Map<CharSequence, BasicClientCookie> parseCookie(String setCookie) {
        Map<CharSequence, BasicClientCookie> cookies = new HashMap<>();
        if (setCookie == null) {
            return cookies;
        }

        String[] setValues = setCookie.split(";");
        for (String set : setValues) {
            // Splits at the first equals sign only, so "b=x=y" keeps the value "x=y", and parts
            // with no equals sign, such as "Secure", are dropped. For "a=1; b=x=y; Secure" the map
            // holds a and b, and a repeated name keeps its last value.
            String[] kv = set.trim().split("=", 2);
            if (kv.length == 2) {
                String key = kv[0].trim();
                String value = kv[1].trim();
                BasicClientCookie cookie = new BasicClientCookie(key, value);
                cookies.put(key, cookie);
            }
        }
        return cookies;
    }

    public static String concatCookie(Map<String, String> cookieMap) {
        // Pairs follow the map's iteration order and are joined with "; ". A null value becomes
        // "key=null", and an empty map gives an empty string.
        String[] setCookies = new String[cookieMap.size()];
        int i = 0;
        for (String key : cookieMap.keySet()) {
            String value = cookieMap.get(key);
            String setValue = key + "=" + value;
            setCookies[i] = setValue;
            i++;
        }
        return TextUtils.join("; ", setCookies);
    }

    public static String toRawCookie(Cookie c) {
        return TextUtils.join("; ", toSetCookie(c));
    }

    public static List<String> toSetCookie(Cookie c) {
        List<String> elements = new ArrayList<>();
        // Name=value always comes first, then the attributes in a fixed order, each only when set;
        // Secure is written as a bare flag.
        elements.add(c.getName() + "=" + c.getValue());

        if (!isEmpty(c.getComment())) {
            elements.add("Comment=" + c.getComment());
        }
        if (!isEmpty(c.getDomain())) {
            elements.add("Domain=" + c.getDomain());
        }
        if (!isEmpty(c.getPath())) {
            elements.add("Path=" + c.getPath());
        }
        if (c.getExpiryDate() != null) {
            CharSequence expiredDate = DateUtils.formatDate(c.getExpiryDate());
            elements.add("Expires=" + expiredDate);
        }
        if (c.isSecure()) {
            elements.add("Secure");
        }
        return elements;
    }

    private static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static DmmNavigationView getNavigationView(View view) {
        DmmNavigationView navigationView = null;

        if (view instanceof DmmNavigationView) {
            navigationView = (DmmNavigationView) view;
        }

        // 子ビューで見つかればそちらを優先する
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int size = viewGroup.getChildCount();
            // Children are searched depth-first in index order and the first match wins, so a
            // navigation view nested inside another is returned instead of the outer one.
            for (int i = 0; i < size; i++) {
                View childView = viewGroup.getChildAt(i);
                DmmNavigationView childNavigationView = getNavigationView(childView);
                if (childNavigationView != null) {
                    return childNavigationView;
                }
            }
        }
        return navigationView;
    }

    public static CharSequence multilineEllipsize(TextView textView, int maxline, TextUtils.TruncateAt where) {
        CharSequence result = null;
        // When the text already fits in maxline lines, it is returned unchanged.
        if (maxline >= textView.getLineCount()) {
            result = textView.getText();
        } else {
            float width = 0;
            // Sums the widths of the first maxline laid-out lines, then ellipsizes the whole text
            // to that total as a single line. Line widths 100, 120 and 80 with maxline 2 give 220.
            // getLayout must already exist, so this needs a finished layout pass.
            for (int i = 0; i < maxline; i++) {
                width += textView.getLayout().getLineMax(i);
            }
            result = TextUtils.ellipsize(
                    textView.getText(),
                    textView.getPaint(),
                    width,
                    where
            );
        }
        return result;
    }

    public static boolean isGuestMode() {
        // Comparing from the literal side means null settings values give false rather than
        // throwing.
        return "guest_release".equals(DmmSdk.getSettings().getDevelopmentMode())
                || "guest_sandbox".equals(DmmSdk.getSettings().getDevelopmentMode());
    }

    public static boolean isProductionRelease() {
        // True only for the prod environment in release or guest_release mode; isDevelopRelease
        // applies the same check for dev.
        return "prod".equals(DmmSdk.getSettings().getEnvironment())
                && ("release".equals(DmmSdk.getSettings().getDevelopmentMode())
                || "guest_release".equals(DmmSdk.getSettings().getDevelopmentMode()));
    }

    public static boolean isDevelopRelease() {
        return "dev".equals(DmmSdk.getSettings().getEnvironment())
                && ("release".equals(DmmSdk.getSettings().getDevelopmentMode())
                || "guest_release".equals(DmmSdk.getSettings().getDevelopmentMode()));
    }

    public static boolean isFirstBoot(final Context context) {
        // Reads a preference file and key named after DmmDauTimerTask. This method never writes
        // that key, so it keeps reporting a first boot until other code stores it.
        String prefName = DmmDauTimerTask.class.getName() + "_pref";
        String keyName = DmmDauTimerTask.class.getName() + "_pref_key_last_request_time_millis";
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return !pref.contains(keyName);
    }

}
