package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.ralbeto.oclock.stepcounter.PrefActivity;
import com.ralbeto.oclock.stepcounter.StepCounterCP;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** J1 (main screen tiles) and J8 (settings). */
@RunWith(RobolectricTestRunner.class)
public class OclockManagerActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	/** Stores steps for today at the given hour, as the watch's step items are stored. */
	static void stepsToday(Context context, int hour, int steps) {
		Calendar now = Calendar.getInstance();
		ContentValues cv = new ContentValues();
		cv.put("event_time", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + hour + ":00");
		cv.put("event_data", steps);
		cv.put("item_minute", 0);
		cv.put("item_hour", hour);
		cv.put("item_day", now.get(Calendar.DAY_OF_MONTH));
		cv.put("item_month", now.get(Calendar.MONTH) + 1);
		cv.put("item_year", now.get(Calendar.YEAR));
		context.getContentResolver().insert(StepCounterCP.CONTENT_URI, cv);
	}

	static String stepPercent(Activity main) {
		return ((TextView) main.findViewById(R.id.stepcounter_percent)).getText().toString();
	}

	@Test
	public void mainScreenShowsCachedWeatherAndTodaysStepPercentage() throws Exception {
		app.getSharedPreferences("weather_cache", Context.MODE_PRIVATE).edit()
				.putString("weather_location_city", "Taipei")
				.putString("weather_string", "Rainy")
				.putString("weather_temperature", "24\u2103")
				.putString("weather_lastest_watch_sync_time", "2026/12/16 08:00:00").commit();
		stepsToday(app, 8, 1200);
		stepsToday(app, 17, 1800);

		Activity main = Host.launch().get();

		String texts = Host.texts(main.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Disconnected\n"));
		assertTrue(texts, texts.contains("Rainy, 24\u2103 Taipei\n2026/12/16 08:00:00\n"));
		assertEquals("50%", stepPercent(main));
	}

	@Test
	public void targetChosenInSettingsIsWhatTheStepTilePercentageUses() throws Exception {
		stepsToday(app, 10, 3000);
		ActivityController<? extends Activity> main = Host.launch();
		assertEquals("50%", stepPercent(main.get()));

		main.get().findViewById(R.id.imageView_setting).performClick();
		ActivityController<? extends Activity> settings = Host.openNext(main.get());
		assertTrue(settings.get() instanceof PrefActivity);
		ListView list = ((PreferenceActivity) settings.get()).getListView();
		list.performItemClick(list, 0, 0);
		AlertDialog targets = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("3000 steps", shadowOf(targets).getItems()[0].toString());
		shadowOf(targets).clickOnItem(0);
		Host.settle();
		settings.pause().stop().destroy();

		main.pause().stop().restart().start().resume();
		Host.settle();
		assertEquals("100%", stepPercent(main.get()));
	}
}
