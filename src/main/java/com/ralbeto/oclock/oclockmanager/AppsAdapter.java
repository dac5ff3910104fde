/*
 * Builds the rows of the main app list: getView ignores the SimpleAdapter row data and inflates a
 * separate layout for each row position. Each row is then filled and given a click listener that
 * opens its screen. The weather row reads the static Weather object held by OclockManagerActivity.
 * The heart-rate row reads the last record of a content provider each time it is built. The step
 * counter row adds a new GraphTodayView. Because every call builds a fresh view, the activity
 * refreshes rows only by calling notifyDataSetChanged.
 */
package com.ralbeto.oclock.oclockmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbeto.oclock.oclockapps.DownloadManager;
import com.ralbeto.oclock.oclockentity.appsPosition;
import com.ralbeto.oclock.phone.stepcounter.GraphTodayView;
import com.ralbeto.oclock.phone.stepcounter.StepCounterActivity;
import com.ralbeto.phone.heartratecounter.HeartRateCounter;
import com.ralbeto.phone.weather.PhoneWeatherActivity;

import java.util.List;
import java.util.Map;

/**
 * 自定义SimpleAdapter
 */


//Define each apps of each item。
public class AppsAdapter extends SimpleAdapter {
	/**
	 * Holds the graph of the step counter row built most recently; each rebuild replaces it.
	 */
	GraphTodayView gv;
	private Context mContext;
	private LayoutInflater mInflater;
	private boolean installOnceDownload = true;
	private boolean downloaded = false;

	final String TAG = "DownloadManager";

	/**
	 * 构造
	 * 
	 * @param context
	 *            上下文
	 * @param data
	 *            数据源
	 * @param resource
	 *            布局Layout
	 * @param from
	 *            列名数组
	 * @param to
	 *            组件ID数组
	 */
	public AppsAdapter(Context context, List<? extends Map<String, ?>> data,
			int resource, String[] from, int[] to) {

		super(context, data, resource, from, to);
		mContext = context;
	}

	/**
	 * * 得到自定义的View
	 */
	public View getView(int position, View convertView, ViewGroup parent) {

		// convertView is never reused, so every call builds a new view; for positions outside the
		// three known rows this base SimpleAdapter view is what gets returned.
		View view = super.getView(position, null, parent);

		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Row content depends only on position, so the list's order must match the appsPosition
		// constants.
		switch (position) {
		case appsPosition.WEATHER:// Weather
			view = mInflater
					.inflate(R.layout.weather_layout, parent, false);
			setWeatherLayout(view);
			break;
		case appsPosition.STEPCOUNTER:// StepCounter
			view = mInflater.inflate(
					R.layout.stepcounter_s_view_layout, parent, false);
			setStepCounterLayout(view);

			break;
		case appsPosition.HEARTRATE:// HeartRate
			view = mInflater.inflate(R.layout.heartrate_layout, parent,
					false);

			setHeartRateLayout(view);
			break;
		}
		return view;
	}

	private void setStepCounterLayout(View view) {
		// The layout's root must be a LinearLayout, or this cast throws ClassCastException; the
		// same holds in the other row setters.
		LinearLayout mLinearLayout = (LinearLayout) view;
		TextView tv = (TextView) view.findViewById(R.id.stepcounter_percent);
		// The graph is given the percent TextView so it can write its own progress text there.
		gv = new GraphTodayView(mContext, tv);
		LinearLayout ll = (LinearLayout)view.findViewById(R.id.linearlayout_graph);
		ll.addView(gv);
		mLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Preferences are read at click time, so the step counter screen always gets the
				// current settings rather than those from when the row was built.
				SharedPreferences sharedPreferences = mContext
						.getSharedPreferences(
								"com.ralbeto.oclock.oclockmanager_preferences",
								Context.MODE_PRIVATE);
			
				// Values are kept and passed as strings; unset keys fall back to "6000", "1" and
				// "60".
				String target = sharedPreferences.getString(
						"target_select", "6000");
				String gender = sharedPreferences.getString("gender_select",
						"1");
				String weight = sharedPreferences.getString("weight", "60");
				
				Intent intent = new Intent();
				intent.putExtra("target_select", target);
				intent.putExtra("gender_select", gender);
				intent.putExtra("weight", weight);
				intent.setClass(mContext, StepCounterActivity.class);
				mContext.startActivity(intent);
			}

		});
	}

	// 缺：当没有存储天气信息时，显示天气信息暂时用NoData字样代替
	public void setWeatherLayout(View view) {
		// Placeholders stay in place when the activity has not created its Weather object yet.
		String city = "No Data";
		String weather = "No Data";
		String temperature = "No Data";
		String lastSyncTime = "No Data";
		if (OclockManagerActivity.weather != null) {
			city = OclockManagerActivity.weather.getCity();
			weather = OclockManagerActivity.weather.getWeather();
			temperature = OclockManagerActivity.weather.getTemperature();
			lastSyncTime = OclockManagerActivity.weather.getLastSyncTime();
			Log.d("Weather123", city + ", " + weather + ", " + temperature
					+ ", " + lastSyncTime);
		}

		TextView weatherInfo = (TextView) view
				.findViewById(R.id.textView_weatherInfo);
		if (city != "No Data" && weather != "No Data"
				&& temperature != "No Data") {
			// Example: weather "Cloudy", temperature "20" and city "Taipei" give "Cloudy, 20
			// Taipei".
			weatherInfo.setText(weather + ", " + temperature + " " + city);
		} else {
			weatherInfo.setText("NO Data");
		}
		TextView syncTime = (TextView) view.findViewById(R.id.textView_syncTime);
		// The sync time is shown even when it is still the placeholder.
		syncTime.setText(lastSyncTime);

		LinearLayout mLinearLayout = (LinearLayout) view;
		mLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PhoneWeatherActivity.class);
				mContext.startActivity(intent);
			}

		});

	}

	private void setHeartRateLayout(View view) {
		// The text is filled before the listener is attached; the listener does not depend on that
		// text.
		refreshHeartRateLayout(view);
		LinearLayout mLinearLayout = (LinearLayout) view;
		mLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, HeartRateCounter.class);
				mContext.startActivity(intent);

			}

		});

	}

	/**
	 * Queries the whole MainTable with no projection, selection or sort order, so the last row in
	 * provider order is taken as the latest session.
	 */
	private void refreshHeartRateLayout(View view) {
		String AUTHORITY = "com.ralbeto.phone.heartratecounter";
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/MainTable");
		String start = null;
		String avg = null;
		String pass = null;
		String max = null;
		Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null,
				null, null, null);

		// If the table is empty, the four text views keep whatever text the layout gives them.
		if (cursor.moveToFirst()) {
			cursor.moveToLast();
			// Columns are read by index: 1 is the start time, 2 the elapsed time, 3 the average
			// rate and 4 the maximum rate.
			start = cursor.getString(1);
			avg = cursor.getString(3);
			max = cursor.getString(4);
			pass = cursor.getString(2);
			TextView starttime = (TextView) view.findViewById(R.id.start_tv);
			TextView passtime = (TextView) view.findViewById(R.id.pass_tv);
			TextView avg_heart = (TextView) view.findViewById(R.id.avg_tv);
			TextView max_heart = (TextView) view.findViewById(R.id.max_tv);
			starttime.setText(start);
			passtime.setText(pass);
			avg_heart.setText("AVG: " + avg + " bpm");
			max_heart.setText("MAX: " + max + " bpm");
		}
		// Closed on both paths so the cursor is released even when no row exists.
		cursor.close();

	}

	private void setUpdateLayout(View view) {

		LinearLayout mLinearLayout = (LinearLayout) view;
		mLinearLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {

					// Each click creates a new download task, and any exception from creating or
					// starting it is logged under TAG instead of reaching the click handler.
					DownloadManager dm = new DownloadManager(mContext, false);

					dm.execute("http://downloads.example/APP/Dolby_Tuning_and_Profile_Creation_Client.apk");
				} catch (Exception e) {
					Log.e(TAG, "failed connecting to server");
					e.printStackTrace();
				}
			}

		});
	}

}
