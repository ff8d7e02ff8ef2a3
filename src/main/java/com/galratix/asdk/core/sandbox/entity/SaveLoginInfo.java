/*
 * Stores one login ID in a private SharedPreferences file named after this class; getId returns
 * null until setId has been called.
 */
package com.galratix.asdk.core.sandbox.entity;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 端末に保存するログイン情報
 */
public class SaveLoginInfo {
    private static final String PREFERENCES_NAME = SaveLoginInfo.class.getName() + "_pref";
    private static final String KEY_ID = "id";

    private final SharedPreferences sharedPreferences;

    public SaveLoginInfo(Context context) {
        sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getId() {
        return sharedPreferences.getString(KEY_ID, null);
    }

    public void setId(String id) {
        // commit writes synchronously, so the ID is on disk by the time setId returns.
        sharedPreferences.edit().putString(KEY_ID, id).commit();
    }
}
