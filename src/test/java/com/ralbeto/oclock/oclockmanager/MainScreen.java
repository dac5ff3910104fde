/*
 * Helpers that act on the main screen the way a person would and return what the tests check. Most
 * steps end with Host.settle, so queued work has run before the caller reads any view. connected
 * chains bondedWatch, Host.launch and pickDevice, with bondedWatch first so the device list it
 * opens has the watch in row 0.
 */
package com.ralbeto.oclock.oclockmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ralbeto.oclock.stepcounter.StepCounterCP;

import host.Host;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.Collections;

/** What a person does on the main screen, for the tests. */
final class MainScreen {
	/**
	 * The bonded watch's address, which is also what a pick of row 0 hands back.
	 */
	static final String BONDED = "00:11:22:33:44:55";

	/** Stores steps for today at the given hour, as the app stores the watch's step items. */
	static void stepsToday(Context context, int hour, int steps) {
		Calendar now = Calendar.getInstance();
		ContentValues cv = new ContentValues();
		// %tF gives today's date as year-month-day, followed by the hour with minutes 00, so an
		// hour of 8 ends in " 08:00".
		cv.put("event_time", String.format("%tF %02d:00", now, hour));
		cv.put("event_data", steps);
		cv.put("item_minute", 0);
		cv.put("item_hour", hour);
		cv.put("item_day", now.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH counts from 0, so 1 is added to store a month from 1 to 12.
		cv.put("item_month", now.get(Calendar.MONTH) + 1);
		cv.put("item_year", now.get(Calendar.YEAR));
		context.getContentResolver().insert(StepCounterCP.CONTENT_URI, cv);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Scrolls the main list to the tile (0 weather, 1 steps, 2 heart rate) and returns it. */
	static View tile(Activity main, int position) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.appList);
		list.setSelection(position);
		Host.settle();
		// ListView keeps children only for visible rows, so the child index is the position minus
		// the first visible position.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Opens the option popup and picks the item; false when the item is hidden. */
	static boolean popupItem(Activity main, int id) throws Exception {
		main.findViewById(R.id.imageView_option).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Checked before clicking, so a hidden item is reported instead of picked.
		if (!popup.getMenu().findItem(id).isVisible()) {
			return false;
		}
		// The listener is called directly through the shadow, as a tap on that item would call it.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
		Host.settle();
		return true;
	}

	/** Makes a bonded watch known to the phone. */
	static BluetoothDevice bondedWatch() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice watch = adapter.getRemoteDevice(BONDED);
		shadowOf(watch).setName("Oclock");
		shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED);
		// The adapter then reports this watch as its only bonded device, so it becomes row 0 of
		// the device list.
		shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
		return watch;
	}

	/** Taps the connection label and picks the row of the device list. */
	static ListActivity pickDevice(Activity main, int row) throws Exception {
		main.findViewById(R.id.textView_connect).performClick();
		ActivityController<? extends Activity> devices = Host.openNext(main);
		ListActivity list = (ListActivity) devices.get();
		ListView rows = list.getListView();
		// The row number is passed as both the position and the id.
		rows.performItemClick(rows, row, row);
		// Host.returnResult passes the list's result back to main, which then acts on the picked
		// address.
		Host.returnResult(main, list);
		return list;
	}

	/** Launches the app and connects it to the bonded watch. */
	static Activity connected() throws Exception {
		bondedWatch();
		Activity main = Host.launch().get();
		pickDevice(main, 0);
		return main;
	}
}
