/*
 * Sends at most one daily-active-user ping per local calendar day. It compares the Julian day of
 * now with the Julian day of the last successful request, which is kept in private preferences.
 * Each run needs an app ID and a user ID from the DmmSdk settings and builds a GET URL from them,
 * with a guest flag when asked. The time is recorded only on HTTP 200, so a failed run is tried
 * again on the next run.
 */
package com.galratix.asdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.galratix.asdk.core.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.TimerTask;

import org.apache.http.HttpStatus;

/**
 * AppsAPIとは直接は関係しないDAUカウントAPIをコールする場合に使用します。
 * 同じアプリに対しては、毎日１回のみのリクエストをサポートします。
 *
 */
public class DmmDauTimerTask extends TimerTask {
		
	private final static String TAG = "com.galratix.asdk.api";
	private boolean isGuestPlay;
	private SharedPreferences sharedPreferences;
	
	/**
	 * このクラスを生成します。
	 * @param context
	 * @param isGuestPlay trueの場合:guestプレイとして判断
	 * 					  falseの場合:通常プレイとして判断
	 */
	public DmmDauTimerTask(Context context, boolean isGuestPlay) {
		// The preferences file and key both come from the class name, so every instance shares one
		// last-request timestamp.
		this.sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		this.isGuestPlay = isGuestPlay;
	}
	
	@Override
	public final void run() {
		Log.d(TAG, "DmmDauTimerTask#run start");
		
		//Check date
		Time local = new Time();
		local.set(System.currentTimeMillis());
		// Passing the local GMT offset makes the day change at local midnight, not at UTC
		// midnight.
		int julianDayCurrent = Time.getJulianDay(System.currentTimeMillis(), local.gmtoff);
		
		// With nothing stored, the default 0 maps to the epoch's Julian day, so the first run
		// always sees a positive gap.
		long lastRequestTimeMillis = sharedPreferences.getLong(PREFERENCES_KEY_LASTREQUEST, 0);
		int julianDayLastRequest = Time.getJulianDay(lastRequestTimeMillis, local.gmtoff);
		
		int ret = julianDayCurrent - julianDayLastRequest;
		
		// A gap of zero means a request already succeeded today. A negative gap means the stored
		// time is ahead of the clock, and that also skips the call.
		if (ret <= 0) {
			//不正またはリクエスト済みの為APIをコールしない
			return;
		}
		
		String appId = DmmSdk.getSettings().getAppId();
		String userId = DmmSdk.getSettings().getUserId();
		if (appId == null || appId.isEmpty() || userId == null || userId.isEmpty() ) {
			//empty
			return;
		}
		
		// URL_FORMAT takes the user ID first and the app ID second, which matches the order of the
		// arguments.
		String request = String.format(URL_FORMAT, URLEncoder.encode(userId), URLEncoder.encode(appId));
		if ( isGuestPlay ) {
			request += LOGTYPE_GUEST;
		}
		
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(request);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			int responseCode = urlConnection.getResponseCode();
			if (responseCode == HttpStatus.SC_OK) {
				//update time
				DmmSdk.getDefaultHttpClient();
				sharedPreferences.edit().putLong(PREFERENCES_KEY_LASTREQUEST, System.currentTimeMillis()).commit();
			}
		} catch (IOException e) {
			//失敗時はリクエスト時刻を更新しない
			return;
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	private static final String URL_FORMAT = "http://log.netgame-portal.example/freegame_app_access.php?user_id=%s&app_id=%s&device=android_app";
	private static final String LOGTYPE_GUEST = "&logtype=guest";
	private static final String PREFERENCES_NAME = DmmDauTimerTask.class.getName() + "_pref";
	private static final String PREFERENCES_KEY_LASTREQUEST = DmmDauTimerTask.class.getName() + "_pref_key_last_request_time_millis";
	
}
