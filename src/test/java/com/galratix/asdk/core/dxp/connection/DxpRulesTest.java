/*
 * Checks the rules the DXP connection layer applies before and after a request. dataCheck uses the
 * required parameter names to decide whether a connection may start. DxpApiRequest turns a
 * response body into either onResponse or onErrorResponse on the shared listener.
 * enforceClientCaching sets cache expiry, and DxpUtil.isContainFormat matches URLs against the
 * format lists. The listener writes every outcome into delivered, so its entries follow the order
 * of the calls.
 */
package com.galratix.asdk.core.dxp.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.galratix.asdk.core.dxp.entity.DxpApiResult;
import com.galratix.asdk.core.dxp.entity.DxpConversion;
import com.galratix.asdk.core.dxp.util.DxpUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DxpRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the conversion id for a success and "code message" for an error, so one list shows
     * both paths in call order.
     */
    private final List<Object> delivered = new ArrayList<>();
    private final DxpListener<DxpConversion> listener = new DxpListener<DxpConversion>() {
        @Override
        public void onResponse(DxpConversion response) {
            delivered.add(response.getConversionId());
        }

        @Override
        public void onErrorResponse(DxpApiError error) {
            delivered.add(error.getErrorCode() + " " + error.getErrorMessage());
        }
    };

    /**
     * Takes alternating keys and values; an odd count reads past the end of the array and throws.
     */
    private static Map<String, String> params(String... keyValues) {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    @Test
    public void dataCheckNeedsEveryRequiredParamNonEmpty() {
        DxpGetConversionConnection<DxpConversion> conn =
                new DxpGetConversionConnection<>(context, params(), DxpConversion.class, listener);
        // user_id and app_id must both be present and non-empty; other keys are not checked, even
        // when empty.
        assertTrue(conn.dataCheck(params("user_id", "u", "app_id", "a", "extra", "")));
        assertFalse(conn.dataCheck(params("user_id", "u")));
        assertFalse(conn.dataCheck(params("user_id", "u", "app_id", "")));
        assertFalse(conn.dataCheck(params("user_id", "u", "app_id", null)));
        // Built with params that lack app_id, the connection returns false from connection(),
        // since dataCheck fails.
        assertFalse(new DxpGetConversionConnection<>(context, params("user_id", "u"), DxpConversion.class, listener).connection());
        // no required names: anything passes, a null map too
        assertTrue(new DxpBannerClickConnection<>(context, "http://x.example/c", DxpApiResult.class, null).dataCheck(null));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void deliver(String json) {
        // raw types, as Volley's delivery hands the parsed result on unchecked
        DxpApiRequest request = new DxpApiRequest<>("http://x.example/get_conversion", DxpConversion.class, listener, null);
        // Parsing and delivery are the two steps Volley runs in turn; calling them directly hands
        // the parsed result to the listener without a request queue.
        Response response = request.parseNetworkResponse(new NetworkResponse(json.getBytes(StandardCharsets.UTF_8)));
        request.deliverResponse(response.result);
    }

    @Test
    public void resultNgBecomesErrorResponse() {
        deliver("{\"result\":\"OK\",\"conversion_id\":\"cv1\"}");
        deliver("{\"result\":\"NG\",\"error\":{\"error_code\":\"906003\",\"error_message\":\"no conversion\"}}");
        // A known code without a message gets a built-in message for that code. An unknown code,
        // as in the next call, is reported as code 100 with the system error text.
        deliver("{\"result\":\"NG\",\"error\":{\"error_code\":\"903001\"}}");
        deliver("{\"result\":\"NG\",\"error\":{\"error_code\":\"E1\",\"error_message\":\"broken\"}}");
        assertEquals("cv1", delivered.get(0));
        assertEquals("906003 no conversion", delivered.get(1));
        assertEquals("903001 errorCode：903001, message : WallConversion Error.", delivered.get(2));
        assertEquals("100 errorCode：100, message : System Error.", delivered.get(3));

        DxpApiRequest<DxpConversion> request = new DxpApiRequest<>("http://x.example/get_conversion", DxpConversion.class, listener, null);
        // An empty body cannot be parsed, so the returned response is not a success.
        assertFalse(request.parseNetworkResponse(new NetworkResponse(new byte[0])).isSuccess());
    }

    @Test
    public void cacheExpiryDefaultsToAnHourAndExtendsOnlyExpiredEntries() {
        DxpApiRequest<DxpConversion> request = new DxpApiRequest<>("http://x.example/a", DxpConversion.class, listener, null);
        NetworkResponse response = new NetworkResponse("{}".getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        // With no cached entry, a new one is made with ttl and softTtl both set to now plus
        // 3600000 ms, one hour; the 1000 ms tolerance covers time passing during the call.
        Cache.Entry created = request.enforceClientCaching(null, response);
        assertTrue(Math.abs(created.ttl - (now + 3600000)) < 1000);
        assertEquals(created.ttl, created.softTtl);

        // setCacheExpiry(5000) changes the time added. An entry whose ttl has passed gets now +
        // 5000, while a fresh entry keeps its softTtl of now + 50000.
        request.setCacheExpiry(5000);
        Cache.Entry expired = new Cache.Entry();
        expired.ttl = now - 1;
        assertTrue(Math.abs(request.enforceClientCaching(expired, response).ttl - (now + 5000)) < 1000);
        Cache.Entry fresh = new Cache.Entry();
        fresh.ttl = now + 100000;
        fresh.softTtl = now + 50000;
        assertEquals(now + 50000, request.enforceClientCaching(fresh, response).softTtl);
    }

    @Test
    public void containFormatNeedsTheFormatList() {
        String[] format = {"play.example"};
        String[] exFormat = {"extra.example"};
        // exFormat only counts alongside a non-null format list: extra.example matches when format
        // is given, but not when format is null.
        assertTrue(DxpUtil.isContainFormat("http://play.example/1", format, null));
        assertTrue(DxpUtil.isContainFormat("http://extra.example/1", format, exFormat));
        assertFalse(DxpUtil.isContainFormat("http://extra.example/1", null, exFormat));
        assertFalse(DxpUtil.isContainFormat("http://other.example/1", format, exFormat));
    }
}
