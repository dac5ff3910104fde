/*
 * Shows a pick list of Bluetooth devices for the caller. onCreate fills the list with bonded
 * devices, registers mFoundReceiver for discovery results and starts discovery. Both sources feed
 * addDevice, which keeps one row per name-and-address string. A tap stops discovery and returns
 * the address cut from the tapped row, and onDestroy stops discovery again and unregisters the
 * receiver that onCreate registered.
 */
package com.ralbeto.oclock.btservice;

import android.app.Activity;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the bonded devices and the ones that discovery finds, one "name\naddress" row each. A
 * pick returns RESULT_OK with the device's address in the "address" extra.
 */
public class DeviceListActivity extends ListActivity {
	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mDevices;

	/**
	 * Each discovery result carries its device in EXTRA_DEVICE; an intent without one adds
	 * nothing.
	 */
	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null) {
				addDevice(device);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevices = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		// The adapter is set before any row is added, so bonded rows and later discovery rows land
		// in the same list.
		setListAdapter(mDevices);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
			addDevice(device);
		}
		registerReceiver(mFoundReceiver, new IntentFilter(
				BluetoothDevice.ACTION_FOUND));
		mBtAdapter.startDiscovery();
	}

	private void addDevice(BluetoothDevice device) {
		String row = device.getName() + "\n" + device.getAddress();
		// getPosition compares whole rows, so a bonded device that discovery reports again is not
		// listed twice.
		if (mDevices.getPosition(row) < 0) {
			mDevices.add(row);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		mBtAdapter.cancelDiscovery();
		String row = mDevices.getItem(position);
		Intent result = new Intent();
		// The address is the text after the last newline, so a newline inside the name does not
		// cut the address short.
		result.putExtra("address", row.substring(row.lastIndexOf('\n') + 1));
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mFoundReceiver);
	}
}
