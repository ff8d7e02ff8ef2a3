/*
 * Stand-in for Google Play services' advertising-id client, which is not served as a jar.
 * It keeps one random advertising id per app data directory (SharedPreferences) and
 * reports ad tracking as not limited. Only the members that the SDK calls are here.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    private static final String PREFERENCES_NAME = "stub.advertising_id";

    /**
     * There is no main-thread check here, unlike Play services, whose call throws
     * IllegalStateException when made on the main thread.
     */
    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = pref.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("id", id).commit();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
