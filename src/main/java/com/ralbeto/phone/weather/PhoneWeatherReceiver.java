/*
 * Responds to broadcasts that keep weather data flowing to the watch. Boot and the enable-weather
 * action register location updates and an hourly alarm, and both of these start
 * PhoneWeatherService with no action. The enable-location action registers only the location
 * updates. A Bluetooth-connected broadcast is forwarded to the service with its action kept. A
 * broadcast whose action is the weather client string records the sync time in the same
 * "weather_cache" preferences that the service uses.
 */
package com.ralbeto.phone.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PhoneWeatherReceiver extends BroadcastReceiver{
    private static final String TAG = "PhoneWeatherReceiver";

    /**
     * This is the same string the service sends as its client name, and receiving it records the
     * watch sync time.
     */
    private static final String ACTION_ACK_RESPONSE = "com.ralbeto.oclock.client.weather";
    private static final String ACTION_BT_CONNECTED = "com.ralbeto.oclock.btservice.action.btdevice_connect";
    private static final String ENABLE_LOCATION_UPDATE = "com.ralbeto.oclock.enable_location_update";
    private static final String ENABLE_WEATHER_UPDATE = "com.ralbeto.oclock.enable_weather_update";

    private LocationManager mLocationMgr;
    private PendingIntent mAlarmSender;

    /**
     * The sync time is stored as formatted text under this key, and
     * DEFAULT_LASTEST_WATCH_SYNC_TIME is the fallback for reading it when no sync has been
     * recorded.
     */
    public static final String LASTEST_WATCH_SYNC_TIME = "weather_lastest_watch_sync_time";
    public static final String DEFAULT_LASTEST_WATCH_SYNC_TIME = "0";

    private static final String W_CACHE = "weather_cache"; // cache file name

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(TAG, "get " + intent.getAction());

            // mLocationMgr must be set before enableLocationUpdate runs, because that method uses
            // it without fetching it itself.
            mLocationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            enableLocationUpdate(context);
            scheduleWeatherAlarm(context);
        } else if (intent.getAction().equals(ENABLE_LOCATION_UPDATE)) {
            mLocationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            enableLocationUpdate(context);
        } else if (intent.getAction().equals(ENABLE_WEATHER_UPDATE)) {
            mLocationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            enableLocationUpdate(context);
            scheduleWeatherAlarm(context);
        } else if (intent.getAction().equals(ACTION_BT_CONNECTED)) {
            // Keeping the action makes the service resend its cached data instead of refreshing by
            // location.
            Intent i = new Intent(context, PhoneWeatherService.class);
            i.setAction(ACTION_BT_CONNECTED);
            context.startService(i);
        } else if (intent.getAction().equals(ACTION_ACK_RESPONSE)) {
			updateWatchSyncTime(context);
        }
    }

    private void scheduleWeatherAlarm(Context context) {
        Log.d(TAG, "Schedule weather alarm");

        Intent i = new Intent(context, PhoneWeatherService.class);
        // Request code 0 and the same actionless target as the location PendingIntent make the
        // platform hand back one shared PendingIntent.
        mAlarmSender = PendingIntent.getService(context, 0, i, 0);

        // Schedule the alarm!
        long firstTime = SystemClock.elapsedRealtime();
        // Starting at the current elapsed time makes the first run due now, ELAPSED_REALTIME does
        // not wake the device, and inexact repeats may be batched by the system.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Start now and repeat roughly every hour.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, AlarmManager.INTERVAL_HOUR, mAlarmSender);
    }

    private void enableLocationUpdate(Context context) {
        Log.d(TAG, "Enable location update");
        Log.i(TAG, "GPS_PROVIDER=" + mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER));
        Log.i(TAG, "NETWORK_PROVIDER=" + mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        // Updates are throttled to 300000 ms (five minutes) apart and at least 1000 metres of
        // movement.
        long minTime = 5*60*1000;
        long minDistance = 1000;

        Intent intent = new Intent(context, PhoneWeatherService.class);
        PendingIntent pIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Network is preferred over GPS, only one provider is registered, and none is registered
        // when neither is enabled.
        if (mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationMgr.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, minTime, minDistance, pIntent);
            Log.i(TAG, "Use NETWORK_PROVIDER to request location update.");
        } else if (mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocationMgr.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, minTime, minDistance, pIntent);
            Log.i(TAG, "Use GPS_PROVIDER to request location update.");
        } else {
            Log.i(TAG, "No provider found.");
        }
    }

	private void updateWatchSyncTime(Context context) {
		// The time is stored as local time in yyyy/MM/dd HH:mm:ss text, and commit() writes it
		// before returning.
		SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date current = new Date();

		SharedPreferences wCache = context.getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wCache.edit();
		editor.putString(LASTEST_WATCH_SYNC_TIME, sdFormat.format(current));
		editor.commit();

		Log.d(TAG, "updateWatchSyncTime() : " + sdFormat.format(current));
	}
}
