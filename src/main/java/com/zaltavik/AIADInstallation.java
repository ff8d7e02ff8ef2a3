/*
 * Returns a random UUID made on the first call and kept in private preferences, so it stays the
 * same until the app's data is cleared.
 */
package com.zaltavik;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * インストールごとに一つのIDを発行し、保持する
 */
class AIADInstallation {
    private static final String PREFERENCES_NAME = "com.zaltavik.installation";
    private static final String KEY_ID = "id";

    /**
     * Synchronized so that two threads making the first call cannot each write a different ID.
     */
    static synchronized String id(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String id = pref.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString(KEY_ID, id).commit();
        }
        return id;
    }
}
