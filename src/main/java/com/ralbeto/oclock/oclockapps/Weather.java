/*
 * Mirrors the city, temperature, weather text and last watch sync time stored in the
 * "weather_cache" preferences. The constructor loads them once and registers a listener that
 * reloads all four on any change. Each reload asks the manager activity's static instance to
 * rebuild its list. Missing keys read as "No Data".
 */
package com.ralbeto.oclock.oclockapps;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralbeto.oclock.oclockmanager.OclockManagerActivity;
import com.ralbeto.phone.weather.PhoneWeatherActivity;

public class Weather {

    public static final String DEFAULT_LOCATION_CITY = "No Data";
    public static final String DEFAULT_LOCATION_LATITUDE = "No Data";

    public static final String DEFAULT_FORECAST_DAY = "No Data";

    private static final String W_CACHE = "weather_cache";

    private static final String LOCATION_CITY = "weather_location_city";
    private static final String WEATHER_STRING = "weather_string";
    private static final String WEATHER_TEMPERATURE = "weather_temperature";
    private static final String LASTEST_WATCH_SYNC_TIME = "weather_lastest_watch_sync_time";

    private String weather;
    private String temperature;
    private String city;
    private String lastSyncTime;

    public static final String DEFAULT_LASTEST_WATCH_SYNC_TIME = "No Data";

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }




    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }



    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }





    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }



    private Context mContext;
    private PhoneWeatherActivity mActivity;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
     * without another reference could be garbage collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mListener;
    private SharedPreferences wCache;

    public Weather(Context context){
        mContext = context;
        wCache = PreferenceManager.getDefaultSharedPreferences(mContext);
        // This replaces the default preferences from the line above, so only "weather_cache" is
        // read and watched.
        wCache = mContext.getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        // Loads values before the listener is registered, so the getters return data even if no
        // preference ever changes.
        updateWeatherInfo();
        mActivity = new PhoneWeatherActivity();
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                // Any key change in the file triggers a full reload of all four fields, even keys
                // this class does not read.
                updateWeatherInfo();
            }
        };

        wCache.registerOnSharedPreferenceChangeListener(mListener);
    }

    private void updateWeatherInfo(){
        city = wCache.getString(LOCATION_CITY, DEFAULT_LOCATION_CITY);
        // The temperature and weather text fall back to DEFAULT_FORECAST_DAY, which is the same
        // "No Data" text as the other defaults.
        temperature = wCache.getString(WEATHER_TEMPERATURE, DEFAULT_FORECAST_DAY);
        weather = wCache.getString(WEATHER_STRING, DEFAULT_FORECAST_DAY);
        lastSyncTime = wCache.getString(LASTEST_WATCH_SYNC_TIME, DEFAULT_LASTEST_WATCH_SYNC_TIME);


        // This also runs from the constructor, so OclockManagerActivity.mActivity must be set
        // before a Weather is created, or a NullPointerException is thrown.
        OclockManagerActivity.mActivity.setListView();
    }
}
