/*
 * Stores heart-rate sync records sent by broadcast as rows in the provider at CONTENT_URI.
 * SYNC_EVENT carries a UTF-8 byte array under "data", split on semicolons into four columns.
 * SYNC_STOP only logs.
 */
package com.ralbeto.oclock.ocklockheartrate;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class HeartRateCounterReceiver extends BroadcastReceiver {
	private static final String TAG = "Oclock_HeartRateCounterReceiver";
	private static final String ACTION_SYNC_EVENT = "com.ralbeto.oclock.heartrate.action.SYNC_EVENT";
	private static final String ACTION_SYNC_STOP = "com.ralbeto.oclock.heartrate.action.SYNC_STOP";
	private static final String AUTHORITY = "com.ralbeto.phone.heartratecounter";
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/MainTable");
	@Override
	public void onReceive(Context context, Intent intent) {
		ContentResolver cr = context.getContentResolver();
		String action = intent.getAction();
		
		if (action.equals(ACTION_SYNC_EVENT)) {
			Log.d(TAG, "start_sync");
			String content;
			Bundle bundle = intent.getExtras();
			byte[] sync_data_bytes = bundle.getByteArray("data");
			
			try {
				ContentValues values = new ContentValues();
				content = new String(sync_data_bytes, "UTF-8");
				// Example: "1400;72;95;30" gives start_time 1400, item_avg 72, item_max 95 and
				// pass_time 30. Fields past the fourth are ignored. Fewer than four throw
				// ArrayIndexOutOfBoundsException, which the catch below does not handle.
				String[] sync_data = content.split(";");
				values.put("start_time", sync_data[0]);
				values.put("item_avg", sync_data[1]);
				values.put("item_max", sync_data[2]);
				values.put("pass_time", sync_data[3]);
				cr.insert(CONTENT_URI, values);
	        } catch (UnsupportedEncodingException e) {
	            e.printStackTrace();
	        }
			
		}else if (action.equals(ACTION_SYNC_STOP)) {
			Log.d(TAG, "stop_sync");
		}
	}
}
