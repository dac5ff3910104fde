/*
 * Covers the link between the app and the watch through the Bluetooth service calls that Host.bt
 * records. These include the command a device pick sends, the address it targets, the connection
 * label, the time sent on connect, and the popup items that depend on the connection state. Step
 * items arrive as STEP_COUNTER_DATA broadcasts whose "data" bytes read "time;steps", and
 * STEP_COUNTER_DONE closes the batch. The stored rows are then read back through StepCounterCP and
 * ItemDB.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.ralbeto.oclock.stepcounter.ItemDB;
import com.ralbeto.oclock.stepcounter.StepCounterCP;

import host.BtServiceStandIn.Sent;
import host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

/** Connect, disconnect, notification access and step sync. */
@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
	/**
	 * Address of a device that discovery finds but that is not bonded.
	 */
	private static final String FOUND = "66:77:88:99:AA:BB";
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Host.setUp();
	}

	@Test
	public void pickedDeviceIsConnectedAndGetsTimeThenDisconnectFromPopup() throws Exception {
		MainScreen.bondedWatch();
		BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(FOUND);
		// This device is only named, not bonded, so picking it must bond it first.
		shadowOf(found).setName("Oclock 2");
		Activity main = Host.launch().get();
		assertEquals("Disconnected", MainScreen.text(main, R.id.textView_connect));

		// Discovery finds a device that is not bonded: it is bonded, then connected.
		main.findViewById(R.id.textView_connect).performClick();
		// The device list opened by tapping the connection label.
		ListActivity list = (ListActivity) Host.openNext(main).get();
		// Delivered as a discovery result, so the list holds the bonded watch in row 0 and this
		// device in row 1.
		app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		Host.settle();
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals("Oclock\n" + MainScreen.BONDED, list.getListAdapter().getItem(0));
		list.getListView().performItemClick(list.getListView(), 1, 1);
		Host.returnResult(main, list);
		// Commands are recorded as one string: a device that is not bonded gets
		// "doBond.doConnect", while a bonded one gets "doConnect" alone.
		assertEquals("doBond.doConnect", last(Host.bt.commands));
		assertEquals(FOUND, Host.bt.deviceAddress);
		assertEquals("Connected", MainScreen.text(main, R.id.textView_connect));
		List<Sent> time = Host.bt.sentTo("com.ralbeto.oclock.btservice.action.sync_time_locale");
		assertEquals(1, time.size());
		// The time sync carries the phone's clock in milliseconds as text, checked to within a
		// minute, and the time-zone id as the extra bytes.
		assertTrue(Math.abs(Long.parseLong(time.get(0).text()) - System.currentTimeMillis()) < 60000);
		assertEquals(TimeZone.getDefault().getID(), new String(time.get(0).icon));

		// Disconnecting from the popup sends "doDisconnect" and resets the label.
		assertTrue(MainScreen.popupItem(main, R.id.action_disconnect));
		assertEquals("doDisconnect", last(Host.bt.commands));
		assertEquals("Disconnected", MainScreen.text(main, R.id.textView_connect));

		// A bonded device is connected directly; a state report alone sends no time.
		MainScreen.pickDevice(main, 0);
		assertEquals("doConnect", last(Host.bt.commands));
		assertEquals(MainScreen.BONDED, Host.bt.deviceAddress);
		assertEquals("Connected", MainScreen.text(main, R.id.textView_connect));
		app.sendBroadcast(new Intent("com.ralbeto.oclock.btservice.action.control")
				.putExtra("command", "com.ralbeto.oclock.btservice.action.control.getCurrentState"));
		Host.settle();
		// The count is read after the state request has settled, so any time sync that request
		// caused would show as a third entry.
		assertEquals(2, Host.bt.sentTo("com.ralbeto.oclock.btservice.action.sync_time_locale").size());
	}

	@Test
	public void popupShowsSyncItemsOnlyWhenConnectedAndOpensNotificationAccess() throws Exception {
		MainScreen.bondedWatch();
		Activity main = Host.launch().get();
		// A hidden item makes popupItem return false before any click, so no sync request goes out
		// while disconnected.
		assertFalse(MainScreen.popupItem(main, R.id.action_sync_stepcounter));
		assertFalse(MainScreen.popupItem(main, R.id.action_sync_heartrate));

		assertTrue(MainScreen.popupItem(main, R.id.action_notificatio_setting));
		// The notification-access item opens the system's notification listener settings.
		assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
				shadowOf(main).getNextStartedActivity().getAction());

		MainScreen.pickDevice(main, 0);
		// After a connect, both sync items are visible and can be picked.
		assertTrue(MainScreen.popupItem(main, R.id.action_sync_stepcounter));
		assertTrue(MainScreen.popupItem(main, R.id.action_sync_heartrate));
	}

	@Test
	public void stepSyncAsksFromTheLastTimestampAndStoresEachGoodItem() throws Exception {
		Activity main = MainScreen.connected();
		assertTrue(MainScreen.popupItem(main, R.id.action_sync_stepcounter));
		Sent start = last(Host.bt.sentTo("com.ralbeto.intent.action.STEP_COUNTER_START"));
		// With no stored steps the request says "FirstTime", and the extra bytes hold the target,
		// 6000.
		assertEquals("FirstTime", start.text());
		assertEquals("6000", new String(start.icon));

		// Of these four items only the well-formed ones are stored. "08:xx" has a minute that is
		// not a number and "garbage" has no time-and-count pair, while a time with seconds is
		// accepted.
		stepItem("2026-12-15 08:00;1200");
		stepItem("2026-12-15 08:xx;50");
		stepItem("garbage");
		stepItem("2026-12-15 09:30:00;800");
		app.sendBroadcast(new Intent("com.ralbeto.intent.action.STEP_COUNTER_DONE"));
		Host.settle();

		// Rows come back in insertion order: the 08:00 item first, then the 09:30:00 item.
		Cursor rows = app.getContentResolver().query(StepCounterCP.CONTENT_URI, null, null, null, null);
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals("2026-12-15 08:00", rows.getString(rows.getColumnIndex("event_time")));
		assertEquals(1200, rows.getInt(rows.getColumnIndex("event_data")));
		rows.moveToNext();
		// The second item's time is split into hour 9, minute 30 and separate day, month and year
		// columns.
		assertEquals(800, rows.getInt(rows.getColumnIndex("event_data")));
		assertEquals(9, rows.getInt(rows.getColumnIndex("item_hour")));
		assertEquals(30, rows.getInt(rows.getColumnIndex("item_minute")));
		assertEquals(15, rows.getInt(rows.getColumnIndex("item_day")));
		assertEquals(12, rows.getInt(rows.getColumnIndex("item_month")));
		assertEquals(2026, rows.getInt(rows.getColumnIndex("item_year")));
		rows.close();

		// The provider's selection arguments, projection and order; its types; the table helper.
		rows = app.getContentResolver().query(StepCounterCP.CONTENT_URI, new String[] {"event_data"},
				"item_day = ?", new String[] {"15"}, "event_data ASC");
		// The provider applies the projection, giving one column, and the selection on day 15
		// matches both rows; ascending event_data puts 800 first.
		assertEquals(1, rows.getColumnCount());
		assertEquals(2, rows.getCount());
		rows.moveToFirst();
		assertEquals(800, rows.getInt(0));
		rows.close();
		// A URI ending in "row" is typed as a directory, and one with a further id segment as a
		// single item.
		Uri table = Uri.withAppendedPath(StepCounterCP.CONTENT_URI, "row");
		assertEquals("vnd.android.cursor.dir/vnd.com.fih.oclock.stepcounter",
				app.getContentResolver().getType(table));
		assertEquals("vnd.android.cursor.item/vnd.com.fih.oclock.stepcounter",
				app.getContentResolver().getType(Uri.withAppendedPath(table, "2")));
		ItemDB items = new ItemDB(app);
		// The year-month-day query sums the day's steps: 1200 + 800 = 2000.
		assertEquals(2000, items.queryItem(ItemDB.TABLE_STEPCOUNTER_ROW, 2026, 12, 15));
		// The one-argument query for 9 returns a map whose id is 2, the second stored row; for 10
		// it returns an empty map.
		assertEquals(2, items.queryItem(ItemDB.TABLE_STEPCOUNTER_ROW, 9).get(ItemDB.COLUMN_ID));
		assertTrue(items.queryItem(ItemDB.TABLE_STEPCOUNTER_ROW, 10).isEmpty());

		// The next sync starts from the newest stored time, sent back exactly as it arrived,
		// seconds included.
		assertTrue(MainScreen.popupItem(main, R.id.action_sync_stepcounter));
		assertEquals("2026-12-15 09:30:00",
				last(Host.bt.sentTo("com.ralbeto.intent.action.STEP_COUNTER_START")).text());
	}

	private void stepItem(String item) {
		// Each item travels as bytes in "data".
		app.sendBroadcast(new Intent("com.ralbeto.intent.action.STEP_COUNTER_DATA")
				.putExtra("data", item.getBytes()));
	}

	private static <T> T last(List<T> list) {
		// The last element; this fails if the list is empty.
		return list.get(list.size() - 1);
	}
}
