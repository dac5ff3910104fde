/*
 * Hosts one PhoneWeatherFragment in the container view and turns three action-bar menu items into
 * calls on it; the fragment does all the weather, location and watch-sync work.
 */
package com.ralbeto.phone.weather;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

public class PhoneWeatherActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_weather);
		// A restored state means the fragment manager has already re-created the fragment, so
		// adding it again would put a second copy in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PhoneWeatherFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.phone_weather, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.update_weather) {
			updateWeather();
		} else if (id == R.id.update_location) {
			updateLocation();
		} else if (id == R.id.sync_to_watch) {
			weatherSyncToWatch();
		}

		// Every item, handled here or not, is still passed to the superclass, and its result is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	public void updateLocation() {
		// The cast relies on onCreate having placed a PhoneWeatherFragment in the container.
		PhoneWeatherFragment pwf = (PhoneWeatherFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		pwf.updateLocation();
	}

	public void weatherSyncToWatch() {
		PhoneWeatherFragment pwf = (PhoneWeatherFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		pwf.weatherSyncToWatch();
	}

	public void updateWeather() {
		PhoneWeatherFragment pwf = (PhoneWeatherFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		pwf.updateWeather();
	}
}
