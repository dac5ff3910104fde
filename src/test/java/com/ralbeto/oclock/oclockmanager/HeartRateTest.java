/*
 * Checks heart-rate sync from the main screen and the history screen. Records arrive as SYNC_EVENT
 * broadcasts whose "data" bytes read "start;avg;max;pass", and SYNC_STOP ends the sync. The tile
 * and history rows are read back as text through Host.texts. The history test writes rows straight
 * through the provider instead of syncing them.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ralbeto.phone.heartratecounter.HeartRateCounter;

import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Heart-rate sync and tile, and the history screen. */
@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {
	private static final String SYNC_TARGET = "com.ralbeto.oclock.heartrate.action.SYNC_TARGET";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void syncedRecordsAreStoredAndTheTileShowsTheNewest() throws Exception {
		Activity main = MainScreen.connected();
		assertTrue(MainScreen.popupItem(main, R.id.action_sync_heartrate));
		// The first request ends in 0 while nothing is stored; after two records the next one ends
		// in 2.
		assertEquals("130;0", Host.bt.sentTo(SYNC_TARGET).get(0).text());

		record("2026-12-15 07:00;72;95;00:30:00");
		record("2026-12-16 18:10;81;128;00:45:10");
		// SYNC_STOP closes the sync before the tile is read.
		app.sendBroadcast(new Intent("com.ralbeto.oclock.heartrate.action.SYNC_STOP"));
		Host.settle();

		// The tile shows the newest record, the second one, with its fields reordered: start, pass
		// time, then average and maximum.
		assertEquals("Heart Rate\n2026-12-16 18:10\n00:45:10\nAVG: 81 bpm\nMAX: 128 bpm\n",
				Host.texts(MainScreen.tile(main, 2)));

		assertTrue(MainScreen.popupItem(main, R.id.action_sync_heartrate));
		assertEquals("130;2", Host.bt.sentTo(SYNC_TARGET).get(1).text());
	}

	@Test
	public void historyListsEveryRecordAndShowsThePlaceholderOnlyWhenEmpty() throws Exception {
		// With an empty table the list has no rows and the placeholder text shows instead.
		Activity empty = openHistory();
		assertEquals(0, ((ListView) empty.findViewById(R.id.heartrateList)).getCount());
		assertEquals(app.getString(R.string.sync_data_text), MainScreen.text(empty, R.id.textView_data));

		store("2026-12-15 07:00", "00:30:00", 72, 95);
		store("2026-12-16 18:10", "00:45:10", 81, 128);
		Activity history = openHistory();
		// Once rows exist the placeholder is blank, and the rows follow insertion order.
		assertEquals("", MainScreen.text(history, R.id.textView_data));
		ListView list = (ListView) history.findViewById(R.id.heartrateList);
		assertEquals(2, list.getCount());
		assertEquals("2026-12-15 07:00\n00:30:00\nAVG: 72 bpm\nMAX: 95 bpm\n",
				Host.texts(list.getChildAt(0)));
		assertEquals("2026-12-16 18:10\n00:45:10\nAVG: 81 bpm\nMAX: 128 bpm\n",
				Host.texts(list.getChildAt(1)));
	}

	private Activity openHistory() throws Exception {
		// Opens the main screen, taps the heart-rate tile at position 2 and returns the screen
		// that tap started.
		Activity main = Host.launch().get();
		MainScreen.tile(main, 2).performClick();
		Activity history = Host.openNext(main).get();
		assertTrue(history instanceof HeartRateCounter);
		return history;
	}

	private void record(String data) {
		// The record travels as bytes in "data", the way the watch's items arrive.
		app.sendBroadcast(new Intent("com.ralbeto.oclock.heartrate.action.SYNC_EVENT")
				.putExtra("data", data.getBytes()));
	}

	/**
	 * Writes one row through the provider, using the column names of the provider's table.
	 */
	private void store(String start, String pass, int avg, int max) {
		ContentValues values = new ContentValues();
		values.put("start_time", start);
		values.put("pass_time", pass);
		values.put("item_avg", avg);
		values.put("item_max", max);
		app.getContentResolver().insert(HeartRateCounter.CONTENT_URI, values);
	}
}
