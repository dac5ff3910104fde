/*
 * Covers the weather screen and the background weather service end to end. Tests read the
 * weather_cache preferences, the screen's text fields through shown, and the bodies Host.bt
 * records for the weather client. Asynchronous work is awaited with Host.waitFor conditions
 * instead of fixed delays. Location fixes come from the LocationManager shadow, and one test swaps
 * in a Geocoder that always fails.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.ralbeto.phone.weather.PhoneWeatherActivity;
import com.ralbeto.phone.weather.PhoneWeatherService;

import host.BtServiceStandIn.Sent;
import host.Host;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Weather screen and background weather, against the weather-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * Target of the weather bodies the app sends to the watch, one current body and one forecast
	 * body each time.
	 */
	private static final String WEATHER_CLIENT = "com.ralbeto.oclock.client.weather";
	/**
	 * The toast text shown when a weather fetch fails.
	 */
	private static final String CANT_UPDATE =
			"Can't update weather data, please check your network connection and try again.";
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences cache = app.getSharedPreferences("weather_cache", 0);
	private final LocationManager locations = app.getSystemService(LocationManager.class);

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/**
	 * A GPS fix at the given coordinates, stamped with the current time.
	 */
	private static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private Activity openWeather(Activity main) throws Exception {
		MainScreen.tile(main, 0).performClick();
		Activity weather = Host.openNext(main).get();
		assertTrue(weather instanceof PhoneWeatherActivity);
		return weather;
	}

	/**
	 * Joins city, details, temperature, icon text and last-update line with "|", so one assertion
	 * covers the whole screen.
	 */
	private static String shown(Activity weather) {
		return MainScreen.text(weather, R.id.city_field) + "|"
				+ MainScreen.text(weather, R.id.details_field) + "|"
				+ MainScreen.text(weather, R.id.current_temperature_field) + "|"
				+ MainScreen.text(weather, R.id.weather_icon) + "|"
				+ MainScreen.text(weather, R.id.updated_field);
	}

	/** A phone whose geocoder has no network. */
	@Implements(Geocoder.class)
	public static class OfflineGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
				throws IOException {
			// Every reverse lookup fails, as on a phone without network, so the city cannot be
			// named from a fix.
			throw new IOException("no network");
		}
	}

	/** On a German phone, whose default locale writes decimal commas. */
	@Test
	@Config(qualifiers = "de")
	public void weatherScreenShowsTwoPlacesFromTheServerAndSyncsToTheWatch() throws Exception {
		// Under the "de" locale, a number formatted with the default locale would use a decimal
		// comma; the cached latitude checked below must still use a point.
		final Activity weather = openWeather(Host.launch().get());
		final String updated = "Last update : " + new SimpleDateFormat("yyyy/MM/dd").format(new Date());
		// Both the cached forecast and the city on screen are awaited, so neither half of the
		// update is read early.
		Host.waitFor(() -> !cache.getString("forecast_weather_json_string", "").isEmpty()
				&& MainScreen.text(weather, R.id.city_field).equals("Taipei"));
		assertEquals("Taipei|MODERATE RAIN|24\u2103|" + app.getString(R.string.weather_rainy) + "|"
				+ updated, shown(weather));

		shadowOf(weather).clickMenuItem(R.id.update_location);
		// update_location asks for a fix and this one arrives at London's coordinates; the screen
		// then shows London and its weather.
		shadowOf(locations).simulateLocation(at(51.5, -0.12));
		Host.waitFor(() -> MainScreen.text(weather, R.id.city_field).equals("London")
				&& cache.getString("forecast_weather_json_string", "").contains("drizzle"));
		assertEquals("London|BROKEN CLOUDS|11\u2103|" + app.getString(R.string.weather_cloudy) + "|"
				+ updated, shown(weather));
		// Latitude is cached with three decimals and a point, so 51.5 becomes "51.500" even under
		// the German locale.
		assertEquals("51.500", cache.getString("weather_location_latitude", null));

		ShadowToast.reset();
		shadowOf(weather).clickMenuItem(R.id.update_weather);
		// The location fix also started the background service, which sends its own two bodies.
		Host.waitFor(() -> ShadowToast.showedToast("Weather updated.")
				&& Host.bt.sentTo(WEATHER_CLIENT).size() == 2);

		// Sync sends the cached current body and then the cached forecast, so the last two entries
		// match the cache in that order.
		shadowOf(weather).clickMenuItem(R.id.sync_to_watch);
		Host.settle();
		assertEquals("Sync weather data to watch.", ShadowToast.getTextOfLatestToast());
		List<Sent> sent = Host.bt.sentTo(WEATHER_CLIENT);
		assertEquals(cache.getString("current_weather_json_string", null),
				sent.get(sent.size() - 2).text());
		assertEquals(cache.getString("forecast_weather_json_string", null),
				sent.get(sent.size() - 1).text());
		// The forecast body holds seven entries in its list.
		assertEquals(7, new JSONObject(sent.get(sent.size() - 1).text()).getJSONArray("list").length());
	}

	@Test
	public void placeTheServerDoesNotKnowKeepsTheCacheAndSaysSo() throws Exception {
		// A cached current body for a place the server has no answer for; its temp field is 300.4.
		String kaohsiung = "{\"name\":\"Kaohsiung\",\"weather\":[{\"id\":211,\"description\":"
				+ "\"thunderstorm\"}],\"main\":{\"temp\":300.4},\"dt\":1765843200,"
				+ "\"sys\":{\"sunrise\":1765835000,\"sunset\":1765874000}}";
		// The coordinates are cached, so the screen asks the server about this place when it
		// opens.
		cache.edit().putString("current_weather_json_string", kaohsiung)
				.putString("weather_location_city", "Kaohsiung")
				.putString("weather_location_latitude", "0.000")
				.putString("weather_location_longitude", "-150.000").commit();

		final Activity weather = openWeather(Host.launch().get());
		// The failure toast is awaited before the screen is read, and the screen still shows the
		// cached body.
		Host.waitFor(() -> ShadowToast.showedToast(CANT_UPDATE));
		// 300.4 appears as 27℃, which is 300.4 - 273.15 with the fraction dropped, and the
		// last-update line comes from the cached body's dt, not from today.
		assertEquals("Kaohsiung|THUNDERSTORM|27\u2103|" + app.getString(R.string.weather_thunder)
				+ "|Last update : 2025/12/16", shown(weather));
		// A failed fetch leaves the cached body as it was and stores no forecast.
		assertEquals(kaohsiung, cache.getString("current_weather_json_string", null));
		assertEquals("", cache.getString("forecast_weather_json_string", ""));
	}

	@Test
	public void hourlyServiceSendsFreshWeatherAndTheWatchAckShowsOnTheTile() throws Exception {
		// The service reads the last known GPS fix, here in London.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(51.49, -0.2));
		Activity main = MainScreen.connected();
		// Connecting alone sends no weather while nothing is cached.
		assertEquals(0, Host.bt.sentTo(WEATHER_CLIENT).size());

		ScheduledAlarm hourly = null;
		// Keeps the alarm whose PendingIntent starts PhoneWeatherService, which is the hourly
		// schedule the app set.
		for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class))
				.getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
					.equals(PhoneWeatherService.class.getName())) {
				hourly = alarm;
			}
		}
		assertEquals(AlarmManager.INTERVAL_HOUR, hourly.interval);
		// Fires the alarm by hand, as the hourly tick would.
		hourly.operation.send();
		Host.waitFor(() -> Host.bt.sentTo(WEATHER_CLIENT).size() == 2
				&& !cache.getString("weather_lastest_watch_sync_time", "").isEmpty());

		List<Sent> sent = Host.bt.sentTo(WEATHER_CLIENT);
		JSONObject current = new JSONObject(cache.getString("current_weather_json_string", null));
		assertEquals("London", current.getString("name"));
		// The two bodies may arrive in either order, so either one may carry the city.
		assertTrue(sent.get(0).text().contains("\"name\":\"London\"")
				|| sent.get(1).text().contains("\"name\":\"London\""));
		String syncTime = cache.getString("weather_lastest_watch_sync_time", null);
		// The sync time is kept as yyyy/MM/dd HH:mm:ss and shown on the tile under the condition,
		// temperature and city.
		assertTrue(syncTime, syncTime.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Weather\nCloudy, 11\u2103 London\n" + syncTime + "\n",
				Host.texts(MainScreen.tile(main, 0)));

		// On the next connect the service sends the cached weather again.
		assertTrue(MainScreen.popupItem(main, R.id.action_disconnect));
		// Reconnecting resends the cached current and forecast bodies as entries 2 and 3, after
		// the first two.
		MainScreen.pickDevice(main, 0);
		sent = Host.bt.sentTo(WEATHER_CLIENT);
		assertEquals(4, sent.size());
		assertEquals(cache.getString("current_weather_json_string", null), sent.get(2).text());
		assertEquals(cache.getString("forecast_weather_json_string", null), sent.get(3).text());
	}

	@Test
	@Config(shadows = OfflineGeocoder.class)
	public void serviceFetchesTheWeatherOfTheFixWhenTheCityCannotBeNamed() throws Exception {
		// The fix is known but cannot be named, because the geocoder fails.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(51.49, -0.2));
		// Started directly, with no main screen and no connection.
		app.startService(new Intent(app, PhoneWeatherService.class));
		Host.waitFor(() -> cache.getString("current_weather_json_string", "").contains("broken clouds"));
		// The fetch used the fix's own coordinates, cached as "51.490".
		assertEquals("51.490", cache.getString("weather_location_latitude", null));
	}
}
