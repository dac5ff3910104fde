/*
 * Stores heart-rate records in one SQLite table and serves them through the ContentResolver.
 * onCreate makes the helper, which creates the table the first time the database is opened. query
 * and insert each open the database through that helper. An insert notifies observers of the new
 * row's URI, while delete and update return 0 without touching the table.
 */
package com.ralbeto.phone.heartratecounter;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

/**
 * Content provider over the heart-rate records in heartratecounter.db. Columns in order:
 * _id, start_time, pass_time, item_avg, item_max; readers take them by position.
 */
public class HeartRateCounterCP extends ContentProvider {
	static final String TAG = "HeartRateCounterCP";
	private static final String AUTHORITY = "com.ralbeto.phone.heartratecounter";
	public static final String TABLE_NAME = "MainTable";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + TABLE_NAME);

	/**
	 * Set in onCreate, which the platform calls before any query or insert reaches the provider.
	 */
	private HeartRateDatabaseHelper mHelper = null;

	@Override
	public boolean onCreate() {
		mHelper = new HeartRateDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// The URI picks neither row nor table; every query runs on TABLE_NAME with no grouping or
		// having clause.
		return mHelper.getReadableDatabase().query(TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gets the directory type, including one that ends in a row id.
		return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + AUTHORITY + "."
				+ TABLE_NAME;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri resultUri = null;
		long rowId = mHelper.getWritableDatabase().insert(TABLE_NAME, null,
				values);
		// SQLiteDatabase.insert returns -1 when the row cannot be written, so a failed insert
		// returns null and notifies no one.
		if (rowId > 0) {
			resultUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(resultUri, null);
		}
		Log.d(TAG, "insert uri: " + uri + " result = " + resultUri);
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	private static class HeartRateDatabaseHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "heartratecounter.db";
		private static final int DB_VERSION = 1;

		HeartRateDatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets this run against a file that already holds the table;
			// AUTOINCREMENT keeps _id values from being reused.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " start_time TEXT," + " pass_time TEXT,"
					+ " item_avg INTEGER," + " item_max INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops every stored record before the table is made again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
