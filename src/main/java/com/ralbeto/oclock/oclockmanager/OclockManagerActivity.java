/*
 * Main screen that connects a watch over Bluetooth and shows the weather, step counter and
 * heart-rate list. It talks to the Bluetooth service only through broadcasts: control commands go
 * out under one action and payloads under another. The connection state comes back through
 * OclockManagerBTReceiver and is kept in the static BTSTAT, which the connect button and popup
 * menu both read. Step counter records that arrive by broadcast are parsed and inserted into
 * StepCounterCP. Their timestamp is saved and sent with the next sync request. Receivers
 * registered in onStart must be unregistered in onStop.
 */
package com.ralbeto.oclock.oclockmanager;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.ralbeto.oclock.btservice.DeviceListActivity;
import com.ralbeto.oclock.client.notification.NLService;
import com.ralbeto.oclock.ocklockbluetooth.OclockManagerBTReceiver;
import com.ralbeto.oclock.oclockapps.Weather;
import com.ralbeto.oclock.phoneStatus.PhoneStatusService;
import com.ralbeto.oclock.stepcounter.PrefActivity;
import com.ralbeto.oclock.stepcounter.StepCounterCP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

//APP main page
public class OclockManagerActivity extends Activity {
	private static final String TAG = "TAG";
	private final static String BTTAG = "BTActivity.OnClickListener";
	// BT State
	private static final String BT_CONNECTED = "Connected";
	private static final String BT_DISCONNECTED = "Disconnected";
	private static final String BT_WAITCONNECTING = "Waiting...";
	/**
	 * Connection state: 0 is disconnected, 1 is connected and 2 is waiting; only
	 * UpdateConnectionState sets it, and it is static, so it outlives this instance.
	 */
	private static int BTSTAT = 0;

	private static final int DEVICE_LIST = 101; // Device List
	private static final int REQUEST_ENABLE_BT = 102; // BtConnect

	/**
	 * Must equal the number of appsPosition constants, since it sets how many rows the list has.
	 */
	private static final int APPS_NUMBER = 3;// Numbers of apps	
	private static final String ENABLE_WEATHER_UPDATE = "com.ralbeto.oclock.enable_weather_update";
	public static OclockManagerActivity mActivity;
	TextView BTconnect;
	IntentFilter filter;
	/**
	 * Created in setApps and read by AppsAdapter.setWeatherLayout when rows are built.
	 */
	protected static Weather weather;
	protected static PhoneStatusService phoneStatusService;
	protected static NLService nlsService;
	AppsAdapter mAdapter;

	/**
	 * True only between picking a device and the next connect or disconnect, so a time sync is
	 * sent only after a user-started connection.
	 */
	boolean mClickConnect = false;
	OclockManagerBTReceiver BtReceiver = new OclockManagerBTReceiver(this);
	/**
	 * Holds one empty map per row; only its size matters to the adapter.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private BroadcastReceiver mHeartRateSyncObserver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Oclock_heartrate", "refresh_UI");
			// Rebuilding the rows makes the heart-rate row query its provider again after a sync
			// ends.
			mAdapter.notifyDataSetChanged();

		}

	};

	BroadcastReceiver mBTActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// ///////////////////// step counter SYNC
			if (action.equals("com.ralbeto.intent.action.STEP_COUNTER_DATA")) {
				Log.v("YCC", "GOD BROADCAST "
						+ "com.ralbeto.intent.action.STEP_COUNTER_DATA");
				// The raw payload from the Bluetooth service; a broadcast without it is ignored.
				byte[] bytes = intent.getByteArrayExtra("data");
				if (bytes == null) {
					return;
				}
				// Decoded with the platform default charset.
				String str = new String(bytes);
				Log.v("YCC", " get !!!! str = " + str);
				insertStepCounterDB(str);
			} else if (action.equals("com.ralbeto.intent.action.STEP_COUNTER_DONE")) {
				Log.v("YCC", "GOD BROADCAST "
						+ "com.ralbeto.intent.action.STEP_COUNTER_DONE");
			}
		}

		// Parses "yyyy-MM-dd HH:mm...;steps" and stores it in the step counter provider
		private void insertStepCounterDB(String str) {
			int Year;
			int Month;
			int Day;
			int Hour;
			int Minute;
			int add_value;
			// Example: "Y-M-D 10:30;120" splits on ';' into "Y-M-D 10:30" and "120", then on ' '
			// into the date and "10:30". That gives Hour 10, Minute 30 and add_value 120. Any
			// malformed part is logged and the record dropped.
			String[] AfterSplit = str.split(";");
			if (AfterSplit.length < 2) {
				Log.w("YCC", "unexpected step counter data format");
				return;
			}
			String[] SecondSplit = AfterSplit[0].split(" ");
			if (SecondSplit.length < 2) {
				Log.w("YCC", "unexpected step counter data format");
				return;
			}
			String[] ThirdSplit = SecondSplit[0].split("-");
			// Only the first two time fields are read, so a seconds part would be ignored.
			String[] FourthSplit = SecondSplit[1].split(":");
			if (ThirdSplit.length < 3 || FourthSplit.length < 2) {
				Log.w("YCC", "unexpected step counter data format");
				return;
			}
			try {
				// Trimmed because the step count may carry trailing whitespace or a newline after
				// the ';'.
				add_value = Integer.parseInt(AfterSplit[1].trim());

				Year = Integer.parseInt(ThirdSplit[0]);
				Month = Integer.parseInt(ThirdSplit[1]);
				Day = Integer.parseInt(ThirdSplit[2]);

				Hour = Integer.parseInt(FourthSplit[0]);
				Minute = Integer.parseInt(FourthSplit[1]);
			} catch (NumberFormatException e) {
				Log.w("YCC", "unexpected step counter data format");
				return;
			}
			Log.v("YCC", " !!!!!!!!!! add value = " + add_value
					+ " currentTimeStamp =  " + AfterSplit[0] + " Year = "
					+ Year + " Month = " + Month + " Day = " + Day + " Hour = "
					+ Hour + " Minute = " + Minute + "!!!!!!!!!!!");

			SharedPreferences sharedPreferences = getSharedPreferences(
					"com.ralbeto.oclock.oclockmanager_stepcounter",
					Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Stored before the insert; the step counter sync item sends this value back to the
			// watch as the point to resume from.
			editor.putString("last_timestamp", AfterSplit[0]).commit();

			ContentValues cv = new ContentValues();
			// The full timestamp text and each parsed field are stored as separate columns.
			cv.put("event_time", AfterSplit[0]);
			cv.put("event_data", add_value);
			cv.put("item_minute", Minute);
			cv.put("item_hour", Hour);
			cv.put("item_day", Day);
			cv.put("item_month", Month);
			cv.put("item_year", Year);

			getContentResolver().insert(StepCounterCP.CONTENT_URI, cv);
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Stored statically so other classes can reach the running activity.
		mActivity = this;
		// IntentFilter issd to setup the bluetoothReceiver.
		filter = new IntentFilter(
				"com.ralbeto.oclock.btservice.action.returnCurrentState");

		Intent i = new Intent(ENABLE_WEATHER_UPDATE);
		sendBroadcast(i);
		// Must run before rows are drawn so the Weather object exists when the weather row reads
		// it.
		setApps();
		setListView();

		// BTconnect is assigned here, so this must come before the setText below.
		setWatchConnectButton();
		BTconnect.setText(BT_DISCONNECTED);

		setOptionItem();
		setSettingItem();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered before the state request below, so the service's reply is not missed.
		registerReceiver(BtReceiver, filter);
		// Request the state of bt from Oclock and setup the UI.
		Intent i = new Intent();
		i.setAction("com.ralbeto.oclock.btservice.action.control");
		i.putExtra("command",
				"com.ralbeto.oclock.btservice.action.control.getCurrentState");
		sendBroadcast(i);

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		// When Bluetooth is off, server setup waits for the user's answer in onActivityResult.
		if (!ba.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} else {
			doInitServer();
		}

		registerReceiver(mHeartRateSyncObserver, new IntentFilter(
				"com.ralbeto.oclock.heartrate.action.SYNC_STOP"));
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.ralbeto.intent.action.STEP_COUNTER_DATA");
		intentFilter.addAction("com.ralbeto.intent.action.STEP_COUNTER_DONE");
		registerReceiver(mBTActionReceiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each unregister pairs with a register in onStart; leaving one out would make the next
		// onStart register it twice.
		unregisterReceiver(BtReceiver);
		unregisterReceiver(mBTActionReceiver);
		unregisterReceiver(mHeartRateSyncObserver);
	}

	// This is build in function of menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar.
		getMenuInflater().inflate(R.menu.title, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The action bar item is consumed without effect; disconnecting is done from the popup
		// menu.
		if (id == R.id.action_disconnect) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// The connect button opens the device list while disconnected
	private void setWatchConnectButton() {
		BTconnect = (TextView) findViewById(R.id.textView_connect);
		BTconnect.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click connect");
				Intent i = new Intent();
				// Clicks while connected or waiting do nothing.
				if (0 == BTSTAT) {// connect Btn
					Log.d(BTTAG, "connect Btn");
					i.setClass(OclockManagerActivity.this,
							DeviceListActivity.class);
					startActivityForResult(i, DEVICE_LIST);
				}
			}

		});

	}

	/**
	 * Takes the same 0, 1 and 2 codes as BTSTAT and updates both the flag and the button text.
	 */
	public void UpdateConnectionState(int state) {
		switch (state) {
		case 0:
			mClickConnect = false;
			BTconnect.setText(BT_DISCONNECTED);
			BTSTAT = 0;
			break;
		case 1:
			BTconnect.setText(BT_CONNECTED);
			BTSTAT = 1;
			if (mClickConnect) {
				Intent i = new Intent("com.ralbeto.oclock.btservice.action.send");
				i.putExtra("client_name",
						"com.ralbeto.oclock.btservice.action.sync_time_locale");
				// The time is sent as decimal milliseconds text, and the "icon" extra carries the
				// default time zone ID.
				i.putExtra("data", ("" + System.currentTimeMillis()).getBytes());
				String id = TimeZone.getDefault().getID();
				i.putExtra("icon", id.getBytes());
				sendBroadcast(i);
				mClickConnect = false;
			}
			break;
		case 2:
			BTconnect.setText(BT_WAITCONNECTING);
			BTSTAT = 2;
			break;
		}

		Log.d("BT", Integer.toString(BTSTAT));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (DEVICE_LIST == requestCode) {
			if (Activity.RESULT_OK == resultCode) {
				String address = data.getStringExtra("address");
				// Set before the connect command, so the connected state that follows triggers the
				// time sync.
				mClickConnect = true;
				Intent i = new Intent();
				i.setAction("com.ralbeto.oclock.btservice.action.control");
				try {
					BluetoothDevice device = BluetoothAdapter
							.getDefaultAdapter().getRemoteDevice(address);
					// A bonded device gets a plain connect command; otherwise the service is asked
					// to bond first and then connect.
					if (BluetoothDevice.BOND_BONDED == device.getBondState()) {
						i.putExtra(
								"command",
								"com.ralbeto.oclock.btservice.action.control.doConnect");
					} else {
						i.putExtra(
								"command",
								"com.ralbeto.oclock.btservice.action.control.doBond.doConnect");
					}
					i.putExtra("device_address", address);
					sendBroadcast(i);
				} catch (Exception e) {
					Log.d("BTActivity::onActivityResult",
							"INVALID BLUETOOTH MAC ADDRESS");
				}

			}
		} else if (REQUEST_ENABLE_BT == requestCode) {
			if (Activity.RESULT_OK != resultCode) {
				// The app does not run with Bluetooth off, so refusing to enable it closes the
				// screen.
				finish();
			} else {
				doInitServer();
			}
		}
	}

	private void setApps() {
		weather = new Weather(this);
		PhoneStatusService.init(this);
		if (isNLServiceRunning()) {
			// Created only when the notification listener service is already running; otherwise
			// nlsService stays null.
			nlsService = new NLService();
		}
	}
	private boolean isNLServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		// Matches running services by class name; the first match returns true.
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (NLService.class.getName()
					.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private void setOptionItem() {
		ImageView option = (ImageView) findViewById(R.id.imageView_option);
		option.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onPopupButtonClick(v);

			}

		});
	}

	public void onPopupButtonClick(View button) {

		PopupMenu popup = new PopupMenu(this, button);

		popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());

		// Sync items are made visible only while connected; otherwise they keep the visibility set
		// in the menu resource.
		if (BTSTAT == 1) {
			MenuItem stepitem = popup.getMenu().findItem(
					R.id.action_sync_stepcounter);
			MenuItem heartrateitem = popup.getMenu().findItem(
					R.id.action_sync_heartrate);
			stepitem.setVisible(true);
			heartrateitem.setVisible(true);
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.action_disconnect) {
					Intent i = new Intent();
					// The disconnect command is sent only while connected or waiting.
					if (1 == BTSTAT || 2 == BTSTAT) {
						try {// disconnect Btn
							Log.d(BTTAG, "disconnect Btn");
							i.setAction("com.ralbeto.oclock.btservice.action.control");
							i.putExtra(
									"command",
									"com.ralbeto.oclock.btservice.action.control.doDisconnect");
							sendBroadcast(i);
							Toast.makeText(
									OclockManagerActivity.this,
									"Disconnect BT " + item.getTitle(),
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				}

				if (item.getItemId() == R.id.action_notificatio_setting) {
					startActivity(new Intent(
							"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
				}

				if (item.getItemId() == R.id.action_sync_heartrate) {
					String AUTHORITY = "com.ralbeto.phone.heartratecounter";
					Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
							+ "/MainTable");
					Log.d("Oclock_heartrate", "send_sync_target_inetent");
					Toast.makeText(OclockManagerActivity.this,
							"Sync Hear Rate Data", Toast.LENGTH_SHORT).show();
					Cursor cursor = getContentResolver().query(CONTENT_URI,
							null, null, null, null);
					// Example: 5 rows in the provider give the payload "130;5".
					int count = cursor.getCount();
					String HRtarget = "130;" + Integer.toString(count);
					byte[] value = HRtarget.getBytes();
					Intent HRSyncIntent = new Intent();
					HRSyncIntent.setAction("com.ralbeto.oclock.btservice.action.send");
					HRSyncIntent.putExtra("client_name",
							"com.ralbeto.oclock.heartrate.action.SYNC_TARGET");
					HRSyncIntent.putExtra("data", value);
					sendBroadcast(HRSyncIntent);
					// Closed after the broadcast; the count was already read, so the cursor is not
					// needed for it.
					cursor.close();
				}

				if (item.getItemId() == R.id.action_sync_stepcounter) {
					SharedPreferences sharedPreferences = getSharedPreferences(
							"com.ralbeto.oclock.oclockmanager_stepcounter",
							Activity.MODE_PRIVATE);

					String lastTimeStamp = sharedPreferences.getString(
							"last_timestamp", "");
					Intent i = new Intent();
					i.setAction("com.ralbeto.oclock.btservice.action.send");
					i.putExtra("client_name",
							"com.ralbeto.intent.action.STEP_COUNTER_START");

					// With no stored timestamp, the literal "FirstTime" is sent instead of an
					// empty payload.
					if (lastTimeStamp.equals("")) {
						lastTimeStamp = "FirstTime";
					}
					byte[] bytes = lastTimeStamp.getBytes();
					i.putExtra("data", bytes);

					SharedPreferences targetSP = getSharedPreferences(
							"com.ralbeto.oclock.oclockmanager_preferences",
							Activity.MODE_PRIVATE);

					String target = targetSP.getString("target_select", "6000");
					byte[] bytesTarget = target.getBytes();
					// The step target is sent in the "icon" extra, falling back to "6000" when
					// unset.
					i.putExtra("icon", bytesTarget);
					Log.v("YCC", "SEND   !!!  "
							+ "com.ralbeto.intent.action.STEP_COUNTER_START"
							+ lastTimeStamp + "  target = " + target);
					sendBroadcast(i);
				}

				// Every item counts as handled, including ones not matched above.
				return true;
			}
		});

		popup.show();
	}

	private void setSettingItem() {
		ImageView setting = (ImageView) findViewById(R.id.imageView_setting);
		setting.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d(TAG, "click setting");
				Intent intent = new Intent();
				intent.setClass(OclockManagerActivity.this, PrefActivity.class);
				startActivity(intent);
			}

		});
	}

	public void setListView() {
		ListView mListView = (ListView) findViewById(R.id.appList);

		// Cleared first so a repeated call does not add extra rows.
		list.clear();

		for (int i = 0; i < APPS_NUMBER; i++) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			list.add(item);

		}

		/**
		 * 定义AppsAdapter参数分别为上下文，数据源，item的布局文件以及属性
		 */
		mAdapter = new AppsAdapter(this, list, R.layout.weather_layout,
				new String[] { "waether" },
				new int[] { R.id.textView_weatherInfo });

		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Snap the list to the item nearest the center when scrolling stops
				if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
					// Example: if the first visible row is 4 and the row at the vertical centre is
					// 6, then 6 - 4 = 2 selects row 5. If the centre row is 5, row 4 is selected.
					// pointToPosition returns -1 over a gap, which also selects row 4.
					int i = view.getFirstVisiblePosition();
					int j = view.pointToPosition(0,
							view.getHeight() / 2);

					if (j - i >= 2)
						view.setSelection(i + 1);
					else
						view.setSelection(i);

				}

			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null) {
			// Rows are rebuilt on return from the app screens so they show fresh data; the null
			// check covers an adapter that has not been created yet.
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Asks the Bluetooth service to start its server; this runs only once Bluetooth is known to be
	 * enabled.
	 */
	void doInitServer() {
		Intent i = new Intent();
		i.setAction("com.ralbeto.oclock.btservice.action.control");
		i.putExtra("command",
				"com.ralbeto.oclock.btservice.action.control.initialize.server");
		sendBroadcast(i);
	}

}
