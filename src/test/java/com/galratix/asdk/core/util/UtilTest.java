/*
 * Checks several helpers in Util: cookie parsing and formatting, finding the navigation view in a
 * view tree, cutting text to a line count, reading typed map values, joining, and the mode flags
 * derived from environment and development mode. Each test builds its own input; modes writes the
 * global settings before it reads the flags.
 */
package com.galratix.asdk.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galratix.asdk.api.DmmSdk;
import com.galratix.asdk.api.ui.DmmNavigationView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void cookiesParseConcatAndFormat() {
        // Names and values are trimmed, and only the first '=' splits a pair, so " x=y " becomes
        // the value x=y; the four segments give three entries.
        Map<CharSequence, BasicClientCookie> parsed = Util.parseCookie("secid=abc; Path=/; dmm_app_uid = x=y ; Secure");
        assertEquals(3, parsed.size());
        assertEquals("abc", parsed.get("secid").getValue());
        assertEquals("x=y", parsed.get("dmm_app_uid").getValue());
        assertTrue(Util.parseCookie(null).isEmpty());

        Map<String, String> map = new LinkedHashMap<>();
        map.put("secid", "abc");
        map.put("DVAL", "1");
        // Pairs are joined with "; " in the map's iteration order, which a LinkedHashMap keeps as
        // insertion order.
        assertEquals("secid=abc; DVAL=1", Util.concatCookie(map));
        assertEquals("", Util.concatCookie(new HashMap<String, String>()));

        BasicClientCookie plain = new BasicClientCookie("secid", "abc");
        // Only attributes that are set are written, in the order Comment, Domain, Path, Secure.
        assertEquals("secid=abc", Util.toRawCookie(plain));
        BasicClientCookie full = new BasicClientCookie("secid", "abc");
        full.setComment("login");
        full.setDomain(".social.example");
        full.setPath("/");
        full.setSecure(true);
        assertEquals("secid=abc; Comment=login; Domain=.social.example; Path=/; Secure", Util.toRawCookie(full));
        full.setExpiryDate(new Date(0));
        // With an expiry set, the list has six elements with Expires at index 4; Date(0) is
        // written as the epoch in GMT.
        List<String> elements = Util.toSetCookie(full);
        assertEquals(6, elements.size());
        assertEquals("Expires=Thu, 01 Jan 1970 00:00:00 GMT", elements.get(4));
    }

    @Test
    public void navigationViewIsFoundDeepestFirst() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DmmNavigationView parent = new DmmNavigationView(activity);
        LinearLayout middle = new LinearLayout(activity);
        DmmNavigationView child = new DmmNavigationView(activity);
        middle.addView(new TextView(activity));
        middle.addView(child);
        parent.addView(middle);
        // The search returns the deepest DmmNavigationView below the given view, passing over the
        // TextView.
        assertSame(child, Util.getNavigationView(parent));
        middle.removeView(child);
        // With no navigation view below it, the root itself is returned; a tree or single view
        // without one gives null.
        assertSame(parent, Util.getNavigationView(parent));
        assertNull(Util.getNavigationView(middle));
        assertNull(Util.getNavigationView(new View(activity)));
    }

    @Test
    public void multilineEllipsizeCutsTextToMaxLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView textView = new TextView(activity);
        String text = TextUtils.join("\n", Collections.nCopies(4, "some words"));
        textView.setText(text);
        // Measuring and laying out at a fixed 200 px width gives the TextView a layout, which
        // getLineCount needs; each line fits, so there are four.
        textView.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        textView.layout(0, 0, 200, textView.getMeasuredHeight());
        assertEquals(4, textView.getLineCount());

        // Asking for as many lines as the text has returns it whole; asking for two keeps the
        // first line and the start of the second and drops the rest.
        assertEquals(text, Util.multilineEllipsize(textView, textView.getLineCount(), TextUtils.TruncateAt.END).toString());
        String cut = Util.multilineEllipsize(textView, 2, TextUtils.TruncateAt.END).toString();
        assertTrue(cut.length() < text.length());
        assertTrue(cut.startsWith("some words\nsome"));
    }

    @Test
    public void mapValuesAndJoin() {
        Map<String, Object> data = new HashMap<>();
        data.put("count", 3);
        data.put("enabled", true);
        // A missing key gives the default passed in.
        assertEquals(3, Util.getInt(data, "count", -1));
        assertEquals(-1, Util.getInt(data, "missing", -1));
        assertTrue(Util.getBoolean(data, "enabled", false));
        assertFalse(Util.getBoolean(data, "missing", false));
        // Elements of any type are joined by their string form; an empty list gives "".
        assertEquals("1, b, 3", Util.join(Arrays.asList(1, "b", 3), ", "));
        assertEquals("", Util.join(Collections.emptyList(), ", "));
    }

    private static String modes(String environment, String mode) {
        DmmSdk.getSettings().setEnvironment(environment);
        DmmSdk.getSettings().setDevelopmentMode(mode);
        // Encodes the three flags as letters, G for guest, P for production release and D for
        // develop release, with a dash where a flag is false.
        return (Util.isGuestMode() ? "G" : "-") + (Util.isProductionRelease() ? "P" : "-") + (Util.isDevelopRelease() ? "D" : "-");
    }

    @Test
    public void modesFollowSettings() {
        // Guest follows a guest_ mode. Production release needs prod with release or
        // guest_release, so the sandbox modes are not production release. Develop release needs
        // dev, and stg sets none.
        assertEquals("-P-", modes("prod", "release"));
        assertEquals("GP-", modes("prod", "guest_release"));
        assertEquals("---", modes("prod", "sandbox"));
        assertEquals("G--", modes("prod", "guest_sandbox"));
        assertEquals("--D", modes("dev", "release"));
        assertEquals("G-D", modes("dev", "guest_release"));
        assertEquals("---", modes("stg", "release"));
    }
}
