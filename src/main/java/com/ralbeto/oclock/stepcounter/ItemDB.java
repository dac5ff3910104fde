/*
 * Holds one SQLite connection to stepcounter.db and offers helpers for counting, inserting,
 * updating, deleting and reading rows, plus the CREATE statements for the four step tables. Each
 * method takes the table name and builds its WHERE clause by concatenating integers. The name must
 * therefore be one of the TABLE_ constants, and the columns the method filters on must exist in
 * that table. Cursors are closed inside each method, so only the database handle opened in the
 * constructor outlives a call.
 */
package com.ralbeto.oclock.stepcounter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ItemDB {

    private static final String DB_NAME = "stepcounter.db";
    private static final int DB_VERSION = 1;

    /**
     * Four tables at falling granularity: SCdata keeps each reading with its full date and minute,
     * SChour has no day or minute, SCmonth keeps month and year, and SCyear only the year.
     */
    public static final String TABLE_STEPCOUNTER_ROW = "SCdata";
    public static final String TABLE_STEPCOUNTER_HOUR = "SChour";
    public static final String TABLE_STEPCOUNTER_MONTH = "SCmonth";
    public static final String TABLE_STEPCOUNTER_YEAR = "SCyear";

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_EVENTTIME = "event_time";
    public static final String COLUMN_EVENT_DATA = "event_data";
    public static final String COLUMN_ITEM_MINUTE = "item_minute";
    public static final String COLUMN_ITEM_HOUR = "item_hour";
    public static final String COLUMN_ITEM_DAY = "item_day";
    public static final String COLUMN_ITEM_MONTH = "item_month";
    public static final String COLUMN_ITEM_YERA = "item_year";
    public static final String COLUMN_ITEM_TARGET = "item_target";

    /**
     * Columns are created in the order listed, so in SCdata event_data is column index 2, which
     * queryItem(year, month, day) reads by position.
     */
    public static final String CREATE_ROW_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_STEPCOUNTER_ROW + " (" + COLUMN_ID
            + " INTEGER NOT NULL, " + COLUMN_EVENTTIME
            + " TEXT NOT NULL, " + COLUMN_EVENT_DATA
            + " INTETER NOT NULL, " + COLUMN_ITEM_MINUTE
            + " INTEGER NOT NULL, " + COLUMN_ITEM_HOUR
            + " INTEGER NOT NULL, " + COLUMN_ITEM_DAY
            + " INTEGER NOT NULL, " + COLUMN_ITEM_MONTH
            + " INTEGER NOT NULL, " + COLUMN_ITEM_YERA
            + " INTEGER NOT NULL, PRIMARY KEY (id ASC) );";

    /**
     * Here column index 2 is item_hour, not event_data, and there is no item_day column.
     */
    public static final String CREATE_HOUR_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_STEPCOUNTER_HOUR + " (" + COLUMN_ID
            + " INTEGER NOT NULL, " + COLUMN_EVENT_DATA
            + " INTEGER NOT NULL, " + COLUMN_ITEM_HOUR
            + " INTEGER NOT NULL, " + COLUMN_ITEM_MONTH
            + " INTEGER NOT NULL, " + COLUMN_ITEM_YERA
            + " INTEGER NOT NULL, PRIMARY KEY (id ASC) );";

    public static final String CREATE_MONTH_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_STEPCOUNTER_MONTH + " (" + COLUMN_ID
            + " INTEGER NOT NULL, " + COLUMN_EVENT_DATA
            + " INTEGER NOT NULL, " + COLUMN_ITEM_MONTH
            + " INTEGER NOT NULL, " + COLUMN_ITEM_YERA
            + " INTEGER NOT NULL, PRIMARY KEY (id ASC) );";

    public static final String CREATE_YEAR_TABLE = "CREATE TABLE IF NOT EXISTS "
            + TABLE_STEPCOUNTER_YEAR + " (" + COLUMN_ID
            + " INTEGER NOT NULL, " + COLUMN_EVENT_DATA
            + " INTEGER NOT NULL, " + COLUMN_ITEM_YERA
            + " INTEGER NOT NULL, PRIMARY KEY (id ASC) );";

    private static final String TAG = "ItemDB";
    private SQLiteDatabase db;

    /**
     * Opens stepcounter.db, whose tables StepCounterCP creates when the app starts.
     */
    public ItemDB(Context context) {
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
    }

    /**
     * Loads every row of the table just to count them through the cursor, so the cost grows with
     * table size.
     */
    public int getCount(String Tablename) {
        String sql = "SELECT * FROM " + Tablename;
        Cursor cursor = db.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public boolean insertItem(String Tablename, int id, String time,
            int event_data, String StartTime, String EndTime) {

        ContentValues cv = new ContentValues();
        db.insert(Tablename, null, cv);

        return true;

    }


    /**
     * Stores one reading with its date split into separate columns; the argument order puts
     * event_data before the time string and year before month. No id is given. db.insert signals
     * failure by returning -1 instead of throwing, and that result is dropped, so the method
     * returns true either way.
     */
    public boolean insertItem(String Tablename, int event_data,
            String time,
            int item_year,
            int item_month,
            int item_day,
            int item_hour,
            int item_minute) {

        ContentValues cv = new ContentValues();

        cv.put(COLUMN_EVENTTIME, time);
        cv.put(COLUMN_EVENT_DATA, event_data);
        cv.put(COLUMN_ITEM_MINUTE,item_minute);
        cv.put(COLUMN_ITEM_HOUR, item_hour);
        cv.put(COLUMN_ITEM_DAY, item_day);
        cv.put(COLUMN_ITEM_MONTH, item_month);
        cv.put(COLUMN_ITEM_YERA, item_year);

        db.insert(Tablename, null, cv);

        return true;
    }

    public void updateItem(String Tablename, int id) {

        String where = Integer.toString(id);

        ContentValues cv = new ContentValues();
        db.update(Tablename, cv, COLUMN_ID + "=" + where, null);
    }

    /**
     * Removes every row whose id equals the argument. The affected-row count from db.delete is
     * discarded, so true comes back even when nothing matched.
     */
    public boolean deleteItem(String Tablename,int id) {
        db.delete(Tablename, COLUMN_ID + "=" + id, null);
        return true;
    }

    /**
     * The id parameter is compared against item_hour, not against the id column. Only the first
     * match's column 0 is returned; an hour with no rows gives an empty map.
     */
    public  HashMap<String, Object> queryItem(String Tablename,int id) {
        HashMap<String, Object> QItem = new HashMap<String, Object>();
        // Column 0 is id in each CREATE statement above, and that value is what gets stored under
        // COLUMN_ID.
        Cursor cursor = db.query(Tablename, null,
                                 COLUMN_ITEM_HOUR + "=" + id, null, null, null, null);
        if (cursor != null) {
            /*
             * Moves the query results pointer to the first entry, and
             * retrieves the data.
             */
            if (cursor.moveToFirst())
                QItem.put(COLUMN_ID, cursor.getInt(0));
            cursor.close();
        }
        return QItem;
    }

    /**
     * Sums event_data (column 2) over every row dated year/month/day. When no row matches, the
     * result is 0.
     */
    public  int queryItem(String Tablename,int year, int month, int day) {

        int temp = 0;

        // Only SCdata has an item_day column, so this selection fits that table alone.
        String selection = COLUMN_ITEM_YERA+ "=" + year + " AND " + COLUMN_ITEM_MONTH+ "=" + month + " AND " + COLUMN_ITEM_DAY + "=" + day;        
        Cursor c = db.query(Tablename,null,selection,null,null,null,null);
        if(c != null) {
            // The result of moveToFirst is ignored; the getCount bound keeps the loop from reading
            // an empty cursor.
            c.moveToFirst();
            for(int i=0;i<c.getCount();i++){
                temp = temp+ c.getInt(2);
                c.moveToNext();
            }
            c.close();
        } 
        return temp;
    }

    public List<HashMap<String, Object>> getAll(String Tablename) {
        List<HashMap<String, Object>> allList = new ArrayList<HashMap<String, Object>>();
        Cursor cursor = db.query(Tablename, null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // The loop runs once per row, so an empty table gives an empty list.
            for (int i = 0; i < cursor.getCount(); i++) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                allList.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return allList;
    }

}
