/*
 * Fetches current and seven-day forecast weather as JSON, caches it in the "weather_cache"
 * preferences and broadcasts it for delivery to the watch. Intents without an action, from alarms
 * and location fixes, store the last known coordinates and look up a city name on a worker thread.
 * They then request both feeds by latitude and longitude, while a Bluetooth-connected intent only
 * rebroadcasts what is cached. Each request runs on its own thread and hands its result through
 * mHandler to the main thread, which writes the cache and sends the broadcast. The cached city is
 * written into the current-weather JSON, and a condition label and a Celsius temperature are
 * derived from it.
 */
package com.ralbeto.phone.weather;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get weather data from openweathermap.org, then delivery them to watch.
 */

public class PhoneWeatherService extends Service {
    private static final String TAG = "PhoneWeatherService";

    private static final String ACTION_BT_CONNECTED = "com.ralbeto.oclock.btservice.action.btdevice_connect";
    private static final String WEATHER_DATA_SYNC = "com.ralbeto.oclock.btservice.action.send";
    private static final String WEATHER_CLIENT_NAME = "com.ralbeto.oclock.client.weather";

    private LocationManager mLocationMgr;

    /**
     * Created in onCreate, so it is bound to the main thread, and the fetch threads post their
     * results through it.
     */
    private Handler mHandler;

    /**
     * The weather.base_url system property can override this value, and request paths are appended
     * directly, so the value must end with a slash.
     */
    private static String BASE_URL = System.getProperty("weather.base_url", "http://api.openweathermap.org/data/2.5/");
    /**
     * These are the fallbacks when the cache has no city or coordinates yet, so any request made
     * with an empty cache targets this location.
     */
    public static final String DEFAULT_LOCATION_CITY = "Taipei"; // Taipei is default city
    public static final String DEFAULT_LOCATION_LONGITUDE = "121.55";
    // Longitude of the default city
    public static final String DEFAULT_LOCATION_LATITUDE = "25.05";
    // Latitude of the default city
    public static final String DEFAULT_FORECAST_DAY = "7"; // default for 7 days forecast

    private static final String W_CACHE = "weather_cache"; // cache file name

    /**
     * Coordinates are kept as strings with three decimals, written by
     * updateWeatherUsingLastKnownLocation and read whenever a URL is built.
     */
    private static final String LOCATION_LONGITUDE = "weather_location_longitude";
    private static final String LOCATION_LATITUDE = "weather_location_latitude";
    private static final String LOCATION_CITY = "weather_location_city";

    /**
     * The last full JSON of each feed is kept so that a reconnecting watch can be served without a
     * network fetch.
     */
    private static final String CRNT_WEATHER_JSON_STRING = "current_weather_json_string";
    private static final String FCAST_WEATHER_JSON_STRING = "forecast_weather_json_string";

    private static final String WEATHER_LAST_SYNC_TIME = "weather_last_sync_time";

    /**
     * These hold values derived from the current feed: the label from fineWeatherString and
     * Celsius text such as "27℃".
     */
    private static final String WEATHER_STRING = "weather_string";
    private static final String WEATHER_TEMPERATURE = "weather_temperature";

    @Override
    public void onCreate() {
        Log.i(TAG, "Service onCreate");
        mHandler = new Handler();

        mLocationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "Service onStartCommand " + startId);

        // A restarted sticky service receives a null intent, and alarms and location fixes carry
        // no action, so all of these go to the location refresh, while other non-null actions are
        // ignored.
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals(ACTION_BT_CONNECTED)) {
                weatherSyncToWatch();
            }
        } else {
            updateWeatherUsingLastKnownLocation();
        }

        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Requests both feeds by the cached city name, and the two fetches run on separate threads, so
     * their results may be handled in either order.
     */
    private void updateWeatherByCity() {
        updateCurrentWeatherByCity();
        updateForecastDailyWeatherByCity();
    }

    private void updateWeatherByLonlat() {
        updateCurrentWeatherByLonlat();
        updateForecastDailyWeatherByLonlat();
    }

    private void updateCurrentWeatherByCity() {
        // http://api.openweathermap.org/data/2.5/weather?q=london
        String city;
        String add_url;
        city = getCity();
        add_url = "weather?q=" + city;
        updateWeatherData(BASE_URL + add_url, "current");
    }

    private void updateForecastDailyWeatherByCity() {
        // http://api.openweathermap.org/data/2.5/forecast/daily?q=london&cnt=7&mode=json
        String city;
        String forecastDay; // How many days for forecasting

        String add_url;
        city = getCity();
        forecastDay = DEFAULT_FORECAST_DAY;
        // With the city "Taipei" this yields forecast/daily?q=Taipei&cnt=7&mode=json after
        // BASE_URL.
        add_url = "forecast/daily?q=" + city + "&cnt=" + forecastDay + "&mode=json";
        updateWeatherData(BASE_URL + add_url, "forecast");
    }

    private void updateCurrentWeatherByLonlat() {
        // http://api.openweathermap.org/data/2.5/weather?lat=25.05&lon=121.55
        String lon;
        String lat;
        String add_url;

        // Coordinates fall back to the default city's values when none are cached, giving
        // weather?lat=25.05&lon=121.55.
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        lon = wCache.getString(LOCATION_LONGITUDE, DEFAULT_LOCATION_LONGITUDE);
        lat = wCache.getString(LOCATION_LATITUDE, DEFAULT_LOCATION_LATITUDE);
        add_url = "weather?lat=" + lat + "&lon=" + lon;
        updateWeatherData(BASE_URL + add_url, "current");
    }

    private void updateForecastDailyWeatherByLonlat() {
        // http://api.openweathermap.org/data/2.5/forecast/daily?lat=25.05&lon=121.55&cnt=7&mode=json
        String lon;
        String lat;
        String forecastDay; // How many days for forecasting

        String add_url;
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        lon = wCache.getString(LOCATION_LONGITUDE, DEFAULT_LOCATION_LONGITUDE);
        lat = wCache.getString(LOCATION_LATITUDE, DEFAULT_LOCATION_LATITUDE);
        forecastDay = DEFAULT_FORECAST_DAY;
        add_url = "forecast/daily?lat=" + lat + "&lon=" + lon + "&cnt=" + forecastDay + "&mode=json";
        updateWeatherData(BASE_URL + add_url, "forecast");
    }

    private void updateWeatherUsingLastKnownLocation() {
        // Network is tried first and then GPS, and each returns only that provider's cached fix,
        // which may be absent.
        Location loc = mLocationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (loc != null) {
            Log.i(TAG, "Get last known location from NETWORK_PROVIDER.");

            // Locale.US keeps a dot as the decimal separator in the URL, so 121.5567 becomes
            // "121.557".
            String lon = String.format(Locale.US, "%.3f", loc.getLongitude()); // three decimal places
            String lat = String.format(Locale.US, "%.3f", loc.getLatitude());

            SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = wCache.edit();
            editor.putString(LOCATION_LONGITUDE, lon);
            editor.putString(LOCATION_LATITUDE, lat);
            editor.commit();

            Log.i(TAG, "updateWeatherUsingLastKnownLocation() : lon=" + lon + ", lat=" + lat);
            // The raw doubles go to the geocoder, while the weather requests later read the
            // rounded strings cached just above.
            updateCityAndWeather(loc.getLongitude(), loc.getLatitude());
        } else {
            loc = mLocationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null) {
                Log.i(TAG, "Get last known location from GPS_PROVIDER.");

                String lon = String.format(Locale.US, "%.3f", loc.getLongitude()); // three decimal places
                String lat = String.format(Locale.US, "%.3f", loc.getLatitude());

                SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = wCache.edit();
                editor.putString(LOCATION_LONGITUDE, lon);
                editor.putString(LOCATION_LATITUDE, lat);
                editor.commit();

                Log.i(TAG, "updateWeatherUsingLastKnownLocation() : lon=" + lon + ", lat=" + lat);
                updateCityAndWeather(loc.getLongitude(), loc.getLatitude());
            } else {
                Log.i(TAG,
                        "Can't get last known location, using previous location to update weather.");
                // Without any fix, the coordinates cached earlier, or the defaults, are used
                // again.
                updateWeatherByLonlat();
            }
        }
    }

    private void updateCityAndWeather(final double lon, final double lat) {
        // Geocoder lookups can block on the network, so this runs off the main thread, and the
        // weather fetch starts only afterwards so it sees the new city whenever the lookup
        // succeeded.
        new Thread() {
            public void run() {
                try {
                    Geocoder gcd = new Geocoder(getApplication(), Locale.US);
                    // At most one address is requested, and an empty list leaves the previously
                    // stored city unchanged.
                    List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
                    if (addresses.size() > 0) {
                        // The admin area is used as the city name
                        String city = addresses.get(0).getAdminArea();

                        storeCity(city);
                        Log.i(TAG, "City = " + city);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Can't update city, maybe network discoonection.");
                    e.printStackTrace();
                }
                // The coordinates are cached, so the weather is fetched even when the city is not.
                updateWeatherByLonlat();
            }
        }.start();
    }

    /**
     * Each store method writes a single key to the shared cache file and commits it synchronously.
     */
    private void storeWeatherString(String ws) {
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wCache.edit();
        editor.putString(WEATHER_STRING, ws);
        editor.commit();
    }

    private void storeWeatherTemperature(String wt) {
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wCache.edit();
        editor.putString(WEATHER_TEMPERATURE, wt);
        editor.commit();
    }

    private void storeCity(String city) {
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = wCache.edit();
        editor.putString(LOCATION_CITY, city);
        editor.commit();
    }

    /**
     * Returns DEFAULT_LOCATION_CITY until a geocoder lookup has stored a city.
     */
    private String getCity() {
        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        String city = wCache.getString(LOCATION_CITY, DEFAULT_LOCATION_CITY);
        return city;
    }

    /**
     * Maps a condition id to a label by its hundreds digit, so 502 gives 5, "Rainy", and 801 gives
     * 8, "Cloudy". Exactly 800 is split by the current time against sunrise and sunset in
     * milliseconds, giving "Sunny" from sunrise up to but not including sunset. Groups without a
     * case, such as 1 or 4, return an empty string.
     */
    private String fineWeatherString(int actualId, long sunrise, long sunset) {
        int id = actualId / 100;
        String wString = "";
        if (actualId == 800) {
            final long currentTime = new Date().getTime();
            if (currentTime >= sunrise && currentTime < sunset) {
                wString = "Sunny";
            } else {
                wString = "Clear Night";
            }
        } else {
            switch (id) {
                case 2:
                    wString = "Thunder";
                    break;
                case 3:
                    wString = "Drizzle";
                    break;
                case 5:
                    wString = "Rainy";
                    break;
                case 6:
                    wString = "Snowy";
                    break;
                case 7:
                    wString = "Foggy";
                    break;
                case 8:
                    wString = "Cloudy";
                    break;
            }
        }

        return wString;
    }

    /**
     * wMode selects the handling, either "current" or "forecast", and any other value fetches but
     * discards the result.
     */
    private void updateWeatherData(final String urlString, final String wMode) {
        new Thread() {
            public void run() {
                // Runs on the worker thread, and a null result is treated as a failed fetch that
                // is only logged.
                final JSONObject json = RemoteFetch.getJSON(getApplication(), urlString);
                if (json == null) {
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (wMode.equals("current")) {
                                Log.i(TAG,
                                        "Can't sync current weather data, please check your network connection and try again.");
                            } else if (wMode.equals("forecast")) {
                                Log.i(TAG,
                                        "Can't sync forecast weather data, please check your network connection and try again.");
                            }
                        }
                    });
                } else {
                    // Posting to mHandler moves cache writes and broadcasts onto the main thread,
                    // so results from concurrent fetches are applied one at a time.
                    mHandler.post(new Runnable() {
                        public void run() {
                            if (wMode.equals("current")) {
                                // "name" of JSONObject is empty, we need to fill up the city name,
                                // so the watch can use the name of city.
                                try {
                                    // This is done before caching and sending so that both the
                                    // stored copy and the watch get the cached city name.
                                    json.put("name", getCity());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                String jsonString = json.toString();

                                SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = wCache.edit();
                                editor.putString(CRNT_WEATHER_JSON_STRING, jsonString);
                                editor.commit();

                                Log.i(TAG, "Current weather data updated.");

                                if (!jsonString.equals("")) {
                                    byte[] jsonByteArr = jsonString.getBytes();
                                    // The broadcast names the weather client and asks for an
                                    // acknowledgement, and PhoneWeatherReceiver records the sync
                                    // time when it receives a broadcast whose action is this same
                                    // client name.
                                    Intent intent = new Intent(WEATHER_DATA_SYNC);
                                    intent.putExtra("client_name", WEATHER_CLIENT_NAME);
                                    intent.putExtra("data", jsonByteArr);
                                    intent.putExtra("ack", true);
                                    sendBroadcast(intent);
                                    Log.i(TAG, "Sync current weather data to watch.");
                                }

                                try {
                                    JSONObject details =
                                            json.getJSONArray("weather").getJSONObject(0);

                                    // The API times are in seconds and are scaled by 1000 to match
                                    // Date.getTime(), and a missing field skips the label and
                                    // keeps the previous one.
                                    String wString =
                                            fineWeatherString(details.getInt("id"), json
                                                    .getJSONObject("sys").getLong("sunrise") * 1000,
                                                    json.getJSONObject("sys").getLong("sunset")
                                                            * 1000);
                                    storeWeatherString(wString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // temp is in Kelvin, so 300.15 gives 27.0, which is rounded to
                                    // 27 and formatted as "27℃". 280.15 gives " 7℃" because %2d
                                    // pads to two places, and a missing field keeps the previous
                                    // value.
                                    JSONObject main = json.getJSONObject("main");

                                    // Convert Kelvin to Celsius
                                    String weatherTemp =
                                            String.format("%2d",
                                                    Math.round(main.getDouble("temp") - 273.15))
                                                    + "\u2103";
                                    storeWeatherTemperature(weatherTemp);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (wMode.equals("forecast")) {
                                // The forecast is cached and sent unchanged, with no name filled
                                // in and no values derived.
                                String jsonString = json.toString();

                                SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = wCache.edit();
                                editor.putString(FCAST_WEATHER_JSON_STRING, jsonString);
                                editor.commit();

                                Log.i(TAG, "Forecast weather data updated.");

                                if (!jsonString.equals("")) {
                                    byte[] jsonByteArr = jsonString.getBytes();
                                    Intent intent = new Intent(WEATHER_DATA_SYNC);
                                    intent.putExtra("client_name", WEATHER_CLIENT_NAME);
                                    intent.putExtra("data", jsonByteArr);
                                    intent.putExtra("ack", true);
                                    sendBroadcast(intent);
                                    Log.i(TAG, "Sync forecast weather data to watch.");
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Resends the last cached current and forecast JSON, in that order, without fetching. An empty
     * default means that feed was never fetched, so it is skipped.
     */
    private void weatherSyncToWatch() {
        Log.i(TAG, "weatherSyncToWatch()");

        String jsonString;

        SharedPreferences wCache = getSharedPreferences(W_CACHE, Context.MODE_PRIVATE);
        jsonString = wCache.getString(CRNT_WEATHER_JSON_STRING, "");

        Log.i(TAG, "current weather jsonString = " + jsonString);
        if (!jsonString.equals("")) {
            byte[] jsonByteArr = jsonString.getBytes();
            Log.i(TAG, "jsonByteArr = " + jsonByteArr.length);
            Intent intent = new Intent(WEATHER_DATA_SYNC);
            intent.putExtra("client_name", WEATHER_CLIENT_NAME);
            intent.putExtra("data", jsonByteArr);
			intent.putExtra("ack", true);
            sendBroadcast(intent);
            Log.i(TAG, "Sync current weather data to watch.");
        } else {
            Log.i(TAG, "No current weather data to sync.");
        }

        jsonString = wCache.getString(FCAST_WEATHER_JSON_STRING, "");
        Log.i(TAG, "forecast weather jsonString = " + jsonString);
        if (!jsonString.equals("")) {
            byte[] jsonByteArr = jsonString.getBytes();
            Log.i(TAG, "jsonByteArr = " + jsonByteArr.length);
            Intent intent = new Intent(WEATHER_DATA_SYNC);
            intent.putExtra("client_name", WEATHER_CLIENT_NAME);
            intent.putExtra("data", jsonByteArr);
			intent.putExtra("ack", true);
            sendBroadcast(intent);
            Log.i(TAG, "Sync forecast weather data to watch.");
        } else {
            Log.i(TAG, "No forecast weather data to sync.");
        }
    }

}
