/*
 * Names the step counter content provider's URI and the columns of its table, which queries use to
 * build their selection strings.
 */
package com.ralbeto.oclock.phone.stepcounter;

import android.net.Uri;

public class Utils {
    /**
     * Information about the table
     */
	private static final String AUTHORITY=
			"content://com.ralbeto.oclock.stepcounter";
	/**
	 * GraphWeekView queries this URI with a selection on item_year, item_month and item_day.
	 */
	public static final Uri CONTENT_URI=Uri.parse(AUTHORITY);
    public static final String COLUMN_ID="id";
	public static final String COLUMN_EVENT_DATA="event_data";
	public static final String COLUMN_EVENTTIME="event_time";
	public static final String COLUMN_ITEM_HOUR="item_hour";
	public static final String COLUMN_ITEM_DAY="item_day";
	public static final String COLUMN_ITEM_MONTH="item_month";
	public static final String COLUMN_ITEM_YERA="item_year";
	public static final String COLUMN_ITEM_TARGET="item_target";

	public static final String COLUMN_ITEM_MINUTE="item_minute";
}
