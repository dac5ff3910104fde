/*
 * Exposes a step-count SQLite database through a content provider: onCreate builds the nested
 * helper, whose first open creates four tables (raw events plus hourly, monthly and yearly
 * rollups), and query and insert then read and write only the raw-event table. getType maps the
 * row and row/# paths to directory and item MIME types, and insert notifies observers of the new
 * row's URI. The helper also carries direct table methods that all run on the writable handle it
 * opens in its constructor, so it must be constructed before any of them are called.
 */
package com.ralbeto.oclock.stepcounter;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StepCounterCP extends ContentProvider{
	/**
	 * Writable handle opened in onCreate; here it only decides onCreate's return value, since
	 * query and insert ask mHelper for a handle again.
	 */
	private SQLiteDatabase database;
	private StepCounterDatabaseHelper mHelper = null;
	
	private static final String AUTHORITY = "content://com.ralbeto.oclock.stepcounter";
	static final String TAG = "YCC_StepCounterCP";
	
	public static final Uri CONTENT_URI = Uri.parse(AUTHORITY);
	/**
	 * getType returns this for row/<number> and the multiple-record type below for row.
	 */
	static final String SINGLE_RECORD_MIME_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.fih.oclock.stepcounter";
	static final String MULTIPLE_RECORDS_MIME_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.fih.oclock.stepcounter";
	// UriMatcher stuff
	private static final int URI_TYPE_ROWS = 1;
	private static final int URI_TYPE_ROW_ID = 2;
	
	/**
	 * Starting from NO_MATCH, any URI outside the two registered paths matches to -1, which
	 * getType rejects.
	 */
	private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
			                        
		mUriMatcher.addURI(CONTENT_URI.getAuthority(), "row", URI_TYPE_ROWS);
		// The # wildcard matches a single numeric path segment, so row/12 maps to URI_TYPE_ROW_ID
		// while row/abc matches nothing.
		mUriMatcher.addURI(CONTENT_URI.getAuthority(), "row/#", URI_TYPE_ROW_ID);
	}
    @Override
	public boolean onCreate() {   
    	Log.d(TAG, "onCreate");
        Context context = getContext();
        mHelper = new StepCounterDatabaseHelper(context);
        // Opening the database runs the helper's onCreate on first use, so the four tables exist
        // before any query or insert arrives.
        database = mHelper.getWritableDatabase();
        // A false result tells the system the provider failed to start.
        return (database == null) ? false : true;
    }

    @Override
	public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Log.d(TAG, "query with uri: " + uri.toString());
        SQLiteDatabase db = mHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(StepCounterDatabaseHelper.TABLE_STEPCOUNTER_ROW);

        // The URI is only logged: every query reads the raw-event table with the caller's
        // projection, selection, arguments and order passed straight to SQLite, so the matched
        // path never narrows the rows.
        Cursor c = db.query(
        		StepCounterDatabaseHelper.TABLE_STEPCOUNTER_ROW,  // The table name to compile the query against.
                projection,    // The columns asked for, or all columns for null
                selection,     // Selection criteria
                selectionArgs,      // The values for the selection's placeholders
                null,               // No grouping   
                null,               // No filtering
                sortOrder          // The order asked for, or the default for null
                );
        return c;
    }
	
	@Override
	public String getType(Uri uri) {
        String mime = null;
        // Example: a path of row gives the multiple-record type, row/12 the single-record type,
        // and row/abc or any other path falls to the default and throws.
        switch(mUriMatcher.match(uri)){

            case URI_TYPE_ROWS:
                mime = MULTIPLE_RECORDS_MIME_TYPE;
                break;

            case URI_TYPE_ROW_ID:
                mime = SINGLE_RECORD_MIME_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return mime;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
        Log.d(TAG, "insert uri: " + uri.toString());
        Uri resultUri = null;
        // Add a new step record
        long rowId = mHelper.getWritableDatabase().insert(
        		StepCounterDatabaseHelper.TABLE_STEPCOUNTER_ROW,
        		null, 
        		values);
        
        // SQLiteDatabase.insert returns -1 when the row can't be written, so a failed insert
        // leaves resultUri null and sends no notification; the incoming URI is ignored and values
        // always go to the raw-event table.
        if (rowId > 0) {
            resultUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            // Notify the Context's ContentResolver of the change
            getContext().getContentResolver().notifyChange(resultUri, null);
        } 
        
        Log.d(TAG, "insert uri: " + uri.toString() + " result = " + resultUri);
        
        return resultUri;
        
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.d(TAG, "delete uri: " + uri.toString());
        int delCount = 0; 
        
        return delCount;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
    /**
     * Owns the database file: defines the four table schemas, creates or rebuilds them through the
     * open-helper callbacks, and offers table-level methods that share the handle in db.
     */
    private class StepCounterDatabaseHelper extends SQLiteOpenHelper {
    	private static final String DB_NAME = "stepcounter.db";
    	/**
    	 * Raising this number makes onUpgrade drop and recreate every table, discarding all stored
    	 * data.
    	 */
    	private static final int DB_VERSION = 1;
    	
    	Context mContext;
    	
    	/**
    	 * Opened by the constructor; every table method below reads and writes through it.
    	 */
    	private SQLiteDatabase db;
    	private static final String TAG = "ItemDB";
    	
    	/**
    	 * The four tables share one column set at falling detail: raw rows carry minute through
    	 * year, the hour table keeps hour, month and year, month keeps month and year, and year
    	 * keeps only year.
    	 */
    	public static final String TABLE_STEPCOUNTER_ROW = "SCdata";
    	public static final String TABLE_STEPCOUNTER_HOUR = "SChour";
    	public static final String TABLE_STEPCOUNTER_MONTH = "SCmonth";
    	public static final String TABLE_STEPCOUNTER_YEAR = "SCyear";
    	
    	public static final String COLUMN_ID = "id";
    	public static final String COLUMN_EVENTTIME = "event_time";
		public static final String COLUMN_EVENT_DATA = "event_data";
    	public static final String COLUMN_ITEM_TARGET = "item_target";
    	public static final String COLUMN_ITEM_MINUTE = "item_minute";
    	public static final String COLUMN_ITEM_HOUR = "item_hour";
    	public static final String COLUMN_ITEM_DAY = "item_day";
    	public static final String COLUMN_ITEM_MONTH = "item_month";
    	public static final String COLUMN_ITEM_YERA = "item_year";
    	
    	/**
		Raw events: id, event time, event data and the minute, hour,
		day, month and year of the event.
    	 */
        public static final String CREATE_ROW_TABLE =
			"CREATE TABLE IF NOT EXISTS " + TABLE_STEPCOUNTER_ROW + " (" +
			COLUMN_ID + " INTEGER NOT NULL," +
			" " + COLUMN_EVENTTIME + " TEXT NOT NULL," +
			" " + COLUMN_EVENT_DATA+ " INTETER NOT NULL,"+
			" " + COLUMN_ITEM_MINUTE + " INTEGER NOT NULL,"+
			" " + COLUMN_ITEM_HOUR + " INTEGER NOT NULL,"+
			" " + COLUMN_ITEM_DAY + " INTEGER NOT NULL,"+
			" " + COLUMN_ITEM_MONTH + " INTEGER NOT NULL,"+
			" " + COLUMN_ITEM_YERA + " INTEGER NOT NULL,"+
			" " + "PRIMARY KEY (" + COLUMN_ID + " ASC) );";
			       
        /**
		Hourly data: id, event data, hour, month and year.
         */
	    public static final String CREATE_HOUR_TABLE =
	      "CREATE TABLE IF NOT EXISTS " + TABLE_STEPCOUNTER_HOUR + " (" +
			COLUMN_ID + " INTEGER NOT NULL," +
	    	" " + COLUMN_EVENT_DATA + " INTEGER NOT NULL," +
	    	" " + COLUMN_ITEM_HOUR + " INTEGER NOT NULL," +
	    	" " + COLUMN_ITEM_MONTH + " INTEGER NOT NULL," +
	    	" " + COLUMN_ITEM_YERA + " INTEGER NOT NULL," +
	    	" " + "PRIMARY KEY (" + COLUMN_ID + " ASC) );";

	    /**
	    	Monthly data: id, event data, month and year.
         */
	    public static final String CREATE_MONTH_TABLE =
	    	      "CREATE TABLE IF NOT EXISTS " + TABLE_STEPCOUNTER_MONTH + " (" +
				COLUMN_ID + " INTEGER NOT NULL," +
	    	    	" " + COLUMN_EVENT_DATA + " INTEGER NOT NULL," +
	    	    	" " + COLUMN_ITEM_MONTH + " INTEGER NOT NULL," +
	    	    	" " + COLUMN_ITEM_YERA + " INTEGER NOT NULL," +
					" " + "PRIMARY KEY (" + COLUMN_ID + " ASC) );";
	    
	    
	    /**
	    	Yearly data: id, event data and year.
	         */
	    public static final String CREATE_YEAR_TABLE =
	    	      "CREATE TABLE IF NOT EXISTS " + TABLE_STEPCOUNTER_YEAR + " (" +
				COLUMN_ID + " INTEGER NOT NULL," +
	    	    	" " + COLUMN_EVENT_DATA + " INTEGER NOT NULL," +
	    	    	" " + COLUMN_ITEM_YERA + " INTEGER NOT NULL," +
	    	    	" " + "PRIMARY KEY (" + COLUMN_ID + " ASC) );";
	    
	    public int getCount(String tablename){    //return the count of SQL Table
	    	
	    	// Counts by fetching every row and asking the cursor for its size; the table name is
	    	// spliced into the SQL unquoted, and an empty table gives 0.
	    	Cursor cursor=db.rawQuery("SELECT * FROM" + " " +tablename, null);
			int count = cursor.getCount();
			cursor.close();
			return count; 
	    }
	    
	    public boolean insertItem(String tablename, int itemid, String time, int data, String start,  String stop){
	    	ContentValues cv = new ContentValues();   
	    	db.insert(tablename, null, cv);
	    	return true;
	    }
	    
	    public boolean insertItem(String tablename, int data, String time, int year, int month, int day,int hour,int min){
	    	// Writes one raw-style row with the time string, the step value and its minute, hour,
	    	// day, month and year; id is left out of the values, and true is returned even when
	    	// insert reports -1.
	    	ContentValues cv = new ContentValues();   
	    	cv.put(COLUMN_EVENTTIME, time);
	    	cv.put(COLUMN_EVENT_DATA , data);
	    	cv.put(COLUMN_ITEM_MINUTE, min);
	    	cv.put(COLUMN_ITEM_HOUR , hour);
	    	cv.put(COLUMN_ITEM_DAY, day);
	    	cv.put(COLUMN_ITEM_MONTH , month);
	    	cv.put(COLUMN_ITEM_YERA, year);
	    	db.insert(tablename, null, cv);
	    	return true;
	    }
	    
	    public void updateItem(String tablename ,int id){
	    	String item=Integer.toString(id);	 
	    	ContentValues cv = new ContentValues();    	
	    	db.update(tablename,cv,COLUMN_ID+ "="+ item, null);

	    }
	    //delete an item by id
	    public boolean deleteItem(String tablename, int itemid){ 
	    	// Deletes rows whose id equals itemid and reports true whatever the number removed,
	    	// zero included.
	    	db.delete(tablename, COLUMN_ID + "=" + itemid, null);
	    	return true;
	    }
	    
	    //query database SQL_Table by item_hour
	    public HashMap<String, Object> queryItem(String tablename, int id){ 
	    	HashMap<String , Object> QItem=new HashMap<String , Object>();
	    	// The filter compares item_hour to id; only the first match is read, and its column 0,
	    	// which is id in the row and hour schemas, goes into the map under "id". No match
	    	// gives an empty map.
	    	Cursor cursor = db.query(tablename, null, COLUMN_ITEM_HOUR + "=" + id, null, null, null, null);
	        if (cursor != null) {
	        	if (cursor.moveToFirst())
	        		QItem.put("id", cursor.getInt(0));
	        	cursor.close();
	        }
	        return QItem;        
	    }

		//query database SQL_Table by item_day
		public int queryItem(String tablename, int year, int month, int today){
			// Selects every row for one calendar day built from year, month and day numbers.
			String temp="item_year="+year+" AND "+"item_month="	+month+" AND "+"item_day="+today;
			Cursor cursor = db.query(tablename, null, temp, null, null, null, null);
			int data = 0;
			   if ( cursor != null ) {
			       cursor.moveToFirst();
			       // Sums event_data across the matches: two rows holding 120 and 80 give 200.
			       // With no matches getCount is 0, the loop never runs and 0 is returned.
			       for (int i=0;i<cursor.getCount();i++) {
			    	   data=data+cursor.getInt(cursor.getColumnIndex(COLUMN_EVENT_DATA));
			    	   cursor.moveToNext();	    	       
			       } 
			       cursor.close();
			      return data;
			     }
			   return data;
		 }
	    //get data from database
	    public List<HashMap<String , Object>> getAll(String tablename) { 
	    	List<HashMap<String , Object>> allList=new ArrayList<HashMap<String , Object>>();
	    	Cursor cursor = db.query(tablename, null, null, null, null, null, null); 
	    	if ( cursor != null ) { 
	    		cursor.moveToFirst(); 
	    		// The list gets one entry per row in the table, walked in cursor order.
	    		for ( int i = 0; i < cursor.getCount(); i++ ) {
	    			HashMap<String,Object> item = new HashMap<String,Object>();

	    			allList.add(item);
	    			cursor.moveToNext(); 
	    		} 
	    		cursor.close();
	    		return allList; 
	    	}  
	    	return allList; 
	    } 
	    
    	public StepCounterDatabaseHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
            mContext = context;
            // Opening here means constructing the helper already triggers onCreate or onUpgrade
            // and gives db a live handle before any method uses it.
            db = getWritableDatabase();
            Log.d(TAG, "StepCounterDatabaseHelper_constructor");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Tables are dropped first so the IF NOT EXISTS statements in onCreate build fresh
        	// schemas instead of skipping the old ones.
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEPCOUNTER_ROW);
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEPCOUNTER_HOUR);
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEPCOUNTER_MONTH);
        	db.execSQL("DROP TABLE IF EXISTS " + TABLE_STEPCOUNTER_YEAR);

            // Create tables again
			onCreate(db);
        }
        
        private void createTable(SQLiteDatabase db){
    		try{
    				// IF NOT EXISTS makes each statement a no-op for a table already present.
    				db.execSQL(CREATE_ROW_TABLE);
    				db.execSQL(CREATE_HOUR_TABLE);
    				db.execSQL(CREATE_MONTH_TABLE);
    				db.execSQL(CREATE_YEAR_TABLE);
    			} catch ( SQLException ex ) {
    			Log.e(TAG, "couldn't create table");
    			// Rethrowing after the log lets the failure reach whoever opened the database.
    			throw ex;
    		}
        }
    }

}
