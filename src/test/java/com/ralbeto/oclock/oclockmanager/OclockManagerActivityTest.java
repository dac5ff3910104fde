/*
 * Checks what the main screen shows from stored data. The weather tile reads the weather_cache
 * preferences, and the step tile shows today's steps as a percentage of the target. A target
 * chosen in PrefActivity takes effect once the main screen restarts.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.ralbeto.oclock.stepcounter.PrefActivity;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Main screen tiles and settings. */
@RunWith(RobolectricTestRunner.class)
public class OclockManagerActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void mainScreenShowsCachedWeatherAndTodaysStepPercentage() throws Exception {
		// The cache is written before launch, because the tile reads it when the screen is built.
		app.getSharedPreferences("weather_cache", Context.MODE_PRIVATE).edit()
				.putString("weather_location_city", "Taipei")
				.putString("weather_string", "Rainy")
				.putString("weather_temperature", "24\u2103")
				.putString("weather_lastest_watch_sync_time", "2026/12/16 08:00:00").commit();
		MainScreen.stepsToday(app, 8, 1200);
		MainScreen.stepsToday(app, 17, 1800);

		Activity main = Host.launch().get();

		String texts = Host.texts(main.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Disconnected\n"));
		assertTrue(texts, texts.contains("Rainy, 24\u2103 Taipei\n2026/12/16 08:00:00\n"));
		// 1200 + 1800 = 3000 steps against a target of 6000 gives 3000 * 100 / 6000 = 50%.
		assertEquals("50%", MainScreen.text(main, R.id.stepcounter_percent));
	}

	@Test
	public void targetChosenInSettingsIsWhatTheStepTilePercentageUses() throws Exception {
		MainScreen.stepsToday(app, 10, 3000);
		ActivityController<? extends Activity> main = Host.launch();
		// 3000 of 6000 shows 50% before the target changes.
		assertEquals("50%", MainScreen.text(main.get(), R.id.stepcounter_percent));

		main.get().findViewById(R.id.imageView_setting).performClick();
		ActivityController<? extends Activity> settings = Host.openNext(main.get());
		assertTrue(settings.get() instanceof PrefActivity);
		ListView list = ((PreferenceActivity) settings.get()).getListView();
		// Row 0 of the settings list is the step target; tapping it opens a dialog whose first
		// item is 3000 steps.
		list.performItemClick(list, 0, 0);
		AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3000 steps", shadowOf(targets).getItems()[0].toString());
		shadowOf(targets).clickOnItem(0);
		Host.settle();
		// Settings is torn down before the main screen comes back, as when a person leaves that
		// screen.
		settings.pause().stop().destroy();

		// Restarting and resuming makes the main screen read the target again, and 3000 of 3000
		// gives 100%.
		main.pause().stop().restart().start().resume();
		Host.settle();
		assertEquals("100%", MainScreen.text(main.get(), R.id.stepcounter_percent));
	}
}
