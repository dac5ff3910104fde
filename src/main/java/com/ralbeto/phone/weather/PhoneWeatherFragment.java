/*
 * Shows current weather and keeps its data in the "weather_cache" shared preferences, which the
 * methods here share: coordinates, city, raw current and forecast JSON, and temperature and
 * weather text. A location fix, from the last known location or from the listener started by
 * updateLocation, is stored, geocoded to a city on a worker thread and then used to fetch current
 * and daily-forecast JSON; without a fix the cached coordinates are used. Each fetch runs on its
 * own thread and posts its result through mHandler, which renders and caches it. An hourly alarm
 * wakes PhoneWeatherService, and weatherSyncToWatch broadcasts the cached JSON.
 */
package com.ralbeto.phone.weather;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneWeatherFragment extends Fragment {
	private static final String TAG = "PhoneWeatherFragment";

	private static final String ENABLE_LOCATION_UPDATE = "com.ralbeto.oclock.enable_location_update";
	/**
	 * Coordinates are kept as strings because they go straight into the request URL; these
	 * defaults are used until a fix has been stored.
	 */
	private static final String DEFAULT_LOCATION_LATITUDE = "25.05";
	private static final String DEFAULT_LOCATION_LONGITUDE = "121.55";
	private static final String DEFAULT_LOCATION_CITY = "Taipei";
	/**
	 * Passed as the cnt query parameter of the daily-forecast request.
	 */
	private static final String DEFAULT_FORECAST_DAY = "7";

	/** Weather sync to watch. **/
	private static final String WEATHER_CLIENT_NAME = "com.ralbeto.oclock.client.weather";
	/**
	 * Action of the broadcasts sent by weatherSyncToWatch; the extras carry WEATHER_CLIENT_NAME
	 * and the JSON bytes.
	 */
	private static final String WEATHER_DATA_SYNC = "com.ralbeto.oclock.btservice.action.send";

	/**
	 * Name of the preferences file; the keys below are all stored in it.
	 */
	private static final String W_CACHE = "weather_cache";
	private static final String LOCATION_LATITUDE = "weather_location_latitude";
	private static final String LOCATION_LONGITUDE = "weather_location_longitude";
	private static final String LOCATION_CITY = "weather_location_city";
	private static final String CRNT_WEATHER_JSON_STRING = "current_weather_json_string";
	private static final String FCAST_WEATHER_JSON_STRING = "forecast_weather_json_string";
	private static final String WEATHER_LAST_SYNC_TIME = "weather_last_sync_time";
	private static final String WEATHER_TEMPERATURE = "weather_temperature";
	private static final String WEATHER_STRING = "weather_string";

	/**
	 * A JVM system property named weather.base_url replaces this prefix; each request appends its
	 * endpoint and query to it.
	 */
	private static String BASE_URL = System.getProperty("weather.base_url", "https://api.openweathermap.org/data/2.5/");

	private TextView mCityField, mUpdatedField, mDetailsField, mCurrentTemperatureField,
			mWeatherIcon;

	/** To maintain location manager. **/
	private LocationManager mLocationMgr;

	/**
	 * Worker threads post every view update and toast through this handler.
	 */
	private Handler mHandler;
	
	private PendingIntent mAlarmSender;

	/**
	 * Set default weather icon font style.
	 */
	private Typeface mWeatherFont;

	public PhoneWeatherFragment() {
		// A Handler made with no arguments binds to the looper of the thread that constructs the
		// fragment, so posted runnables run on that thread.
		mHandler = new Handler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_phone_weather,
				container, false);
		mCityField = (TextView) rootView.findViewById(R.id.city_field);
		mUpdatedField = (TextView) rootView.findViewById(R.id.updated_field);
		mDetailsField = (TextView) rootView.findViewById(R.id.details_field);
		mCurrentTemperatureField = (TextView) rootView
				.findViewById(R.id.current_temperature_field);
		mWeatherIcon = (TextView) rootView.findViewById(R.id.weather_icon);
		// onCreate runs before onCreateView and has already loaded the font from assets.
		mWeatherIcon.setTypeface(mWeatherFont);

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mWeatherFont = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/weather.ttf");

		mLocationMgr = (LocationManager) getActivity().getSystemService(
				Context.LOCATION_SERVICE);

		// These steps need getActivity(), so they run here rather than in the constructor. Cached
		// weather is shown first so there is something on screen before any network reply.
		firstEnableLocationUpdate();

		/** Show weather from cache, if it has. **/
		showWeatherFromCache();
		/** Update weather using last known location **/
		updateWeatherUsingLastKnownLocation();
		/** Update weather by every one hour regardless of APP is alive or not. **/
		scheduleWeatherAlarm();

	}

	/**
	 * Displays the last cached current-weather JSON. Nothing is drawn when there is no cache or
	 * the JSON does not parse.
	 */
	private void showWeatherFromCache() {
		Log.i(TAG, "showWeatherFromCache()");
		String jsonString="";
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		/** Show current weather from cache. **/
		jsonString = wCache.getString(CRNT_WEATHER_JSON_STRING, "");
		if(!jsonString.equals("")){
			try {
				final JSONObject json = new JSONObject(jsonString);
				// Rendering is posted rather than run directly because onCreate runs before
				// onCreateView assigns the TextViews.
				mHandler.post(new Runnable() {
					public void run() {
						renderCurrentWeather(json);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request code 0 and flags 0 yield an equal PendingIntent on each call, so setting the alarm
	 * again replaces the previous one instead of adding another.
	 */
	private void scheduleWeatherAlarm() {

		/**
		 * Wake PhoneWeatherService every hour to update weather data.
		 */
		mAlarmSender = PendingIntent.getService(
				getActivity(),
				0,
				new Intent(getActivity(),
						PhoneWeatherService.class), 0);
		
		AlarmManager am = (AlarmManager) getActivity().getSystemService(
				Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake a sleeping device. The first run is one hour from now,
		// then roughly hourly, with the timing left inexact.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR,
				mAlarmSender);
	}

	private void firstEnableLocationUpdate() {
		Log.d(TAG, "First enable location update");
		
		// Broadcasts the bare action string with no extras.
		Intent intent = new Intent(ENABLE_LOCATION_UPDATE); 
		getActivity().sendBroadcast(intent);
	}

	private void updateCurrentWeatherByCity() {
		String city = getCity();

		// The city comes from the cache, or the default city when none is stored.
		String add_url = "weather?q=" + city;
		updateWeatherData(BASE_URL + add_url, "current");
	}
	
	private void updateCurrentWeatherByLonlat() {
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		// Falls back to the default coordinates when no fix has ever been stored.
		String lon = wCache.getString(LOCATION_LONGITUDE, DEFAULT_LOCATION_LONGITUDE);
		String lat = wCache.getString(LOCATION_LATITUDE, DEFAULT_LOCATION_LATITUDE);
		
		String add_url = "weather?lat=" + lat + "&lon=" + lon;
		updateWeatherData(BASE_URL + add_url, "current");
	}

	private void updateForecastDailyWeatherByCity() {
		String city = getCity();

		String add_url = "forecast/daily?q=" + city + "&cnt="+DEFAULT_FORECAST_DAY+"&mode=json";
		updateWeatherData(BASE_URL + add_url, "forecast");
	}
	
	private void updateForecastDailyWeatherByLonlat() {
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		String lon = wCache.getString(LOCATION_LONGITUDE, DEFAULT_LOCATION_LONGITUDE);
		String lat = wCache.getString(LOCATION_LATITUDE, DEFAULT_LOCATION_LATITUDE);
		
		String add_url = "forecast/daily?lat=" + lat + "&lon=" + lon + "&cnt="+DEFAULT_FORECAST_DAY+"&mode=json";
		updateWeatherData(BASE_URL + add_url, "forecast");
	}
	
	/**
	 * Registered by enableLocationUpdate and removed in onStop. Only onLocationChanged acts; the
	 * other callbacks just log.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.i(TAG, "### onStatusChanged()");
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.i(TAG, "### onProviderEnabled: " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.i(TAG, "### onProviderDisabled: " + provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "### onLocationChanged: " + location);

			doWorkWithNewLocation(location);
		}

	};

	/**
	 * Update current weather using last known location
	 */
	private void updateWeatherUsingLastKnownLocation() {
		// Tries the network provider first, then GPS, and uses whichever returns a fix.
		Location loc = mLocationMgr
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (loc != null) {
			Log.i(TAG, "Get last known location from NETWORK_PROVIDER.");

			// Locale.US keeps a dot as the decimal separator so the URL parses. For example,
			// 121.5654 becomes "121.565".
			String lon = String.format(Locale.US, "%.3f", loc.getLongitude());
			String lat = String.format(Locale.US, "%.3f", loc.getLatitude());

			/** Store last known location. **/
			SharedPreferences wCache = getActivity().getSharedPreferences(
					W_CACHE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = wCache.edit();

			editor.putString(LOCATION_LONGITUDE, lon);
			editor.putString(LOCATION_LATITUDE, lat);
			editor.commit();
			Log.i(TAG, "updateWeatherUsingLastKnownLocation() : lon=" + lon
					+ ", lat=" + lat);

			/** Update city and weather data. **/
			updateCityAndWeather(loc.getLongitude(), loc.getLatitude());

		} else {
			loc = mLocationMgr
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null) {
				Log.i(TAG, "Get last known location from GPS_PROVIDER.");

				String lon = String.format(Locale.US, "%.3f", loc.getLongitude());
				String lat = String.format(Locale.US, "%.3f", loc.getLatitude());

				/** Store last known location. **/
				SharedPreferences wCache = getActivity().getSharedPreferences(
						W_CACHE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = wCache.edit();

				editor.putString(LOCATION_LONGITUDE, lon);
				editor.putString(LOCATION_LATITUDE, lat);
				editor.commit();
				Log.i(TAG, "updateWeatherUsingLastKnownLocation() : lon=" + lon
						+ ", lat=" + lat);

				/** Update city and weather data. **/
				updateCityAndWeather(loc.getLongitude(), loc.getLatitude());

			} else {
				Log.i(TAG,
						"Can't get last known location, using old location to update weather.");
				// Does not geocode, so the cached city is kept.
				updateWeatherByLonlat();
			}
		}
	}

	/**
	 * @param loc
	 */
	private void doWorkWithNewLocation(Location loc) {
		/**
		 * Store new location and coordinate to cache then update weather data
		 * and display in UI.
		 */
		if (loc != null) {
			String lon = String.format(Locale.US, "%.3f", loc.getLongitude());
			String lat = String.format(Locale.US, "%.3f", loc.getLatitude());

			/** Store last known location. **/
			SharedPreferences wCache = getActivity().getSharedPreferences(
					W_CACHE, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = wCache.edit();

			editor.putString(LOCATION_LONGITUDE, lon);
			editor.putString(LOCATION_LATITUDE, lat);
			editor.commit();
			Log.i(TAG, "doWorkWithNewLocation() : lon=" + lon + ", lat=" + lat);

			/** Update city and weather data. **/
			updateCityAndWeather(loc.getLongitude(), loc.getLatitude());
		}
	}

	private void enableLocationUpdate() {

		Log.i(TAG, "GPS_PROVIDER=" + mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER));
		Log.i(TAG, "NETWORK_PROVIDER=" + mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
		
		// At least 300000 ms (5 minutes) and 1000 metres between updates.
		long minTime = 300000;
		long minDistance = 1000;
		// Only one provider is registered, and the network provider is preferred. With neither
		// enabled, the user is asked to turn on location.
		if (mLocationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationMgr.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, minTime, minDistance,
					locationListener);
			Log.i(TAG, "Use NETWORK_PROVIDER to request location update.");
			Toast.makeText(getActivity(), "Update location ...", Toast.LENGTH_LONG).show();
		} else if (mLocationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			mLocationMgr.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, minTime, minDistance,
					locationListener);
			Log.i(TAG, "Use GPS_PROVIDER to request location update.");
			Toast.makeText(getActivity(), "Update location ...", Toast.LENGTH_LONG).show();
		} else {
			Log.i(TAG, "No provider found.");
			Toast.makeText(getActivity(), "Please open location settings.", Toast.LENGTH_LONG).show();
		}

	}

	private void disableLocationUpdate() {
		Log.i(TAG,
				"Stop listening to location updates, also stops providers.");
		mLocationMgr.removeUpdates(locationListener);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Stopping the listener here means location updates arrive only between an updateLocation
		// call and the next onStop.
		disableLocationUpdate();
	}

	private void updateWeatherByCity() {
		updateCurrentWeatherByCity();
		updateForecastDailyWeatherByCity();
	}
	
	/**
	 * Starts two independent threads, so the current and forecast replies can arrive in either
	 * order.
	 */
	private void updateWeatherByLonlat() {
		updateCurrentWeatherByLonlat();
		updateForecastDailyWeatherByLonlat();
	}

	/**
	 * Fetches urlString on a new thread. A null result from RemoteFetch.getJSON counts as failure.
	 * wMode "current" renders and caches the reply, and "forecast" only caches it. A failed
	 * forecast fetch shows nothing.
	 */
	private void updateWeatherData(final String urlString, final String wMode) {
		new Thread() {
			public void run() {
				final JSONObject json = RemoteFetch.getJSON(getActivity(), urlString);
				if (json == null) {
					mHandler.post(new Runnable() {
						public void run() {
							if (wMode.equals("current")) {
								// The fragment may have been detached while the request was
								// running, so getActivity() is checked before it is used.
								if (getActivity() != null) {
									Toast.makeText(getActivity(),
											"Can't update weather data, please check your network connection and try again.",
											Toast.LENGTH_LONG).show();
								}
							} else if (wMode.equals("forecast")) {
							}

						}
					});
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							if (getActivity() != null) {
								if (wMode.equals("current")) {
									try {
										// The reply's own "name" is overwritten with the cached
										// city, so the city field and the cached JSON show the
										// geocoded area name.
										json.put("name", getCity());
									} catch (JSONException e) {
										e.printStackTrace();
									}
									// renderCurrentWeather catches its own errors, so the JSON is
									// cached even if a field is missing.
									renderCurrentWeather(json);
	
									/**
									 * Store weather json data to cache in
									 * string format.
									 */
									String jsonString = json.toString();
									Log.i(TAG, "current weather jsonString = "
											+ jsonString);
									SharedPreferences wCache = getActivity()
											.getSharedPreferences(W_CACHE,
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = wCache.edit();
	
									editor.putString(CRNT_WEATHER_JSON_STRING,
											jsonString);
									editor.commit();
									Toast.makeText(getActivity(), "Weather updated.",
											Toast.LENGTH_SHORT).show();
								} else if (wMode.equals("forecast")) {
									String jsonString = json.toString();
									Log.i(TAG, "forecast weather jsonString = "
											+ jsonString);
	
									SharedPreferences wCache = getActivity()
											.getSharedPreferences(W_CACHE,
													Context.MODE_PRIVATE);
									SharedPreferences.Editor editor = wCache
											.edit();
	
									editor.putString(FCAST_WEATHER_JSON_STRING,
											jsonString);
									editor.commit();
								}
							}

						}
					});
				}
			}
		}.start();
	}

	/**
	 * Fills the views from a current-weather JSON. If any required field is missing, the exception
	 * is logged and the remaining views keep their old text, while views set before the missing
	 * field keep the new values.
	 */
	private void renderCurrentWeather(JSONObject json) {

		try {
			mCityField.setText(json.getString("name"));

			JSONObject details = json.getJSONArray("weather").getJSONObject(0);
			JSONObject main = json.getJSONObject("main");
			mDetailsField.setText(details.getString("description").toUpperCase(
					Locale.US));

			/** Show integer temperature, converted from Kelvin to Celsius. **/
			String weatherTemp = String.format("%2d",
					Math.round(main.getDouble("temp") - 273.15))
					+ "\u2103";
			mCurrentTemperatureField.setText(weatherTemp);
			// Saved so the displayed text is also available from the cache.
			storeWeatherTemperature(weatherTemp);

			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			// convert seconds to milliseconds
			String updatedOn = sDateFormat.format(new Date(json.getLong("dt")
					* 1000));
			// "dt" is in seconds, so it is multiplied by 1000 above, and only the date is shown.
			mUpdatedField.setText("Last update : " + updatedOn);

			// Sunrise and sunset are converted to milliseconds so they compare with the current
			// time in setWeatherIcon.
			setWeatherIcon(details.getInt("id"),
					json.getJSONObject("sys").getLong("sunrise") * 1000,
					json.getJSONObject("sys").getLong("sunset") * 1000);
		} catch (Exception e) {
			Log.e(TAG, "One or more fields not found in the JSON data");
		}
	}

	/**
	 * Picks an icon by the hundreds digit of the condition id. For example, 803 / 100 = 8 gives
	 * Cloudy and 501 gives Rainy. Exactly 800 shows Sunny if the current time is in [sunrise,
	 * sunset), otherwise Clear Night. Any other group, such as 9xx, leaves both strings empty,
	 * which clears the icon and stores "".
	 */
	private void setWeatherIcon(int actualId, long sunrise, long sunset) {
		int id = actualId / 100;
		String icon = "";
		String wString = "";
		if (actualId == 800) {
			long currentTime = new Date().getTime();
			if (currentTime >= sunrise && currentTime < sunset) {
				icon = getActivity().getString(R.string.weather_sunny);
				wString = "Sunny";
			} else {
				icon = getActivity().getString(R.string.weather_clear_night);
				wString = "Clear Night";
			}
		} else {
			switch (id) {
			/** Cloudy **/
			case 8:
				icon = getActivity().getString(R.string.weather_cloudy);
				wString = "Cloudy";
				break;
			/** Drizzle **/
			case 3:
				icon = getActivity().getString(R.string.weather_drizzle);
				wString = "Drizzle";
				break;
			/** Thunder **/
			case 2:
				icon = getActivity().getString(R.string.weather_thunder);
				wString = "Thunder";
				break;
			/** Rainy **/
			case 5:
				icon = getActivity().getString(R.string.weather_rainy);
				wString = "Rainy";
				break;
			/** Snowy **/
			case 6:
				icon = getActivity().getString(R.string.weather_snowy);
				wString = "Snowy";
				break;
			/** Foggy **/
			case 7:
				icon = getActivity().getString(R.string.weather_foggy);
				wString = "Foggy";
				break;
			}
		}
		// Icon strings are glyphs drawn with the weather font set in onCreateView.
		mWeatherIcon.setText(icon);
		storeWeatherString(wString);
	}

	/**
	 * Uses the cached coordinates without looking up location or city again.
	 */
	public void updateWeather() {
		updateWeatherByLonlat();
	}

	/**
	 * Returns the cached city or the default. If there is no activity, the NullPointerException is
	 * caught and "" is returned.
	 */
	private String getCity() {
		/** Read city from cache. **/
		String city = "";
		try {
			SharedPreferences wCache = getActivity().getSharedPreferences(
					W_CACHE, Context.MODE_PRIVATE);
			city = wCache.getString(LOCATION_CITY, DEFAULT_LOCATION_CITY);
		} catch (NullPointerException e) {
			Log.d(TAG, "NullPointerException");
		} catch (Exception e) {
			Log.d(TAG, e.getLocalizedMessage());
		}

		return city;
	}

	private void storeCity(String city) {
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wCache.edit();

		editor.putString(LOCATION_CITY, city);
		editor.commit();
	}

	private void storeWeatherString(String ws) {
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wCache.edit();

		editor.putString(WEATHER_STRING, ws);
		editor.commit();
	}

	private void storeWeatherTemperature(String wt) {
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wCache.edit();

		editor.putString(WEATHER_TEMPERATURE, wt);
		editor.commit();
	}

	/**
	 * Run on a new thread to update city field and then update weather data.
	 * 
	 * @param lon
	 *            Longitude
	 * @param lat
	 *            Latitude
	 */
	private void updateCityAndWeather(final double lon, final double lat) {
		// The geocoder is called on a worker thread. Only one address is requested, and its admin
		// area is stored as the city.
		new Thread() {
			public void run() {

				try {
					Geocoder gcd = new Geocoder(getActivity(), Locale.US);
					// Note the argument order of latitude, then longitude.
					List<Address> addresses = gcd.getFromLocation(lat, lon, 1);
					if (addresses.size() > 0) {
						final String city = addresses.get(0).getAdminArea();
						/** Store city. **/
						storeCity(city);
						Log.i(TAG, "City = " + city);
						mHandler.post(new Runnable() {
							public void run() {
								if (getActivity() != null) {
									Toast.makeText(getActivity(),
											"Location = " + city,
											Toast.LENGTH_SHORT).show();
								}
							}
						});

					}
					// Runs after storeCity so that the "name" added to the current reply is the
					// new city. It also runs when no address was found. If the geocoder throws, no
					// weather is fetched.
					updateWeatherByLonlat();
				} catch (Exception e) {

					/**
					 * Show toast when read city failed, detach activity before
					 * operates UI element.
					 */
					mHandler.post(new Runnable() {
						public void run() {
							Log.i(TAG,
									"Can't update city, maybe network discoonection.");
							if (getActivity() != null) {
								Toast.makeText(
										getActivity(),
										"Can't update weather data, please check your network connection and try again.",
										Toast.LENGTH_LONG).show();
							}
						}
					});

					e.printStackTrace();
				}
			}
		}.start();

	}

	public void updateLocation() {
		enableLocationUpdate();
	}

	/**
	 * Sends the cached current and forecast JSON in separate broadcasts, current first. Each is
	 * sent as bytes in the platform default charset and with ack set. The toast covers only the
	 * current data, and the forecast is sent silently when it is cached.
	 */
	public void weatherSyncToWatch(){
		Log.i(TAG, "weatherSyncToWatch()");

		String jsonString="";
		byte[] jsonByteArr;
		
		/** Read weather data from cache. **/
		SharedPreferences wCache = getActivity().getSharedPreferences(W_CACHE,
			    Context.MODE_PRIVATE);
		/** Get current weather json data. **/
		jsonString = wCache.getString(CRNT_WEATHER_JSON_STRING, "");
		Log.i(TAG, "current weather jsonString = " + jsonString);
		if(!jsonString.equals("")){
			/** Convert string to byte array. **/
			jsonByteArr = jsonString.getBytes();
			Log.i(TAG, "jsonByteArr = " + jsonByteArr.length);
			
			Intent intent = new Intent(WEATHER_DATA_SYNC);
			intent.putExtra("client_name", WEATHER_CLIENT_NAME);
			intent.putExtra("data", jsonByteArr);
			intent.putExtra("ack", true);
			getActivity().sendBroadcast(intent);

			/**
			 * Show toast when sync weather data to watch.
			 */
			Toast.makeText(getActivity(),
					"Sync weather data to watch.",
					Toast.LENGTH_LONG).show();
		}else{
			/**
			 * Show toast while weather data is empty.
			 */
			Toast.makeText(getActivity(),
					"No weather data to sync.",
					Toast.LENGTH_LONG).show();
		}
		/** Get forecast weather json data. **/
		jsonString = wCache.getString(FCAST_WEATHER_JSON_STRING, "");
		Log.i(TAG, "forecast weather jsonString = " + jsonString);
		// Skipped without a message when no forecast is cached.
		if(!jsonString.equals("")){
			/** Convert string to byte array. **/
			jsonByteArr = jsonString.getBytes();
			Log.i(TAG, "jsonByteArr = " + jsonByteArr.length);
			
			Intent intent = new Intent(WEATHER_DATA_SYNC);
			intent.putExtra("client_name", WEATHER_CLIENT_NAME);
			intent.putExtra("data", jsonByteArr);
			intent.putExtra("ack", true);
			getActivity().sendBroadcast(intent);
		}
	}
	
}
