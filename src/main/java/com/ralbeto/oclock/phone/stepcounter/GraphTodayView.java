/*
 * Draws a line chart of today's steps hour by hour and reports today's total as a percentage of
 * the daily target. The constructor reads the target from shared preferences and loads 24 hourly
 * values from the content provider into mDateList. onMeasure lays out the chart, derives the
 * vertical scale, computes one point per hour in mLINE and writes the percentage into the TextView
 * it was given. onDraw paints from that state. The layout fields are static, so every instance of
 * this view shares them.
 */
package com.ralbeto.oclock.phone.stepcounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class GraphTodayView extends View {
    /**
     * Sets the number of queries, points and grid lines.
     */
    public static int HOURS_OF_DAY = 24;
    public static String TAG = "YCC_Phone_TodayView";
    public static int GRAPH_TOTAL_WIDTH = 0;
    public static int GRAPH_TOTAL_HIGTH = 0;
    public static int GROUND_START_X = 0;
    public static int GROUND_START_Y = 0;
    public static int GROUND_END_X = 0;
    public static int GROUND_END_Y = 0;
    /**
     * Chart geometry in pixels, recomputed by every onMeasure. GROUND_START_Y and GROUND_END_Y
     * hold the same baseline y.
     */
    public static int WIDTH_LINE_GAP = 0;

    private Paint mGroundPaint;
    private Paint mP1LinePaint;
    private Paint mAppPaint;
    private Paint mCenterLinePaint;
    private Paint mTopLinePaint;
    private Paint mTodayLinePaint;
    private int mTarget = 6000;

    private int mWidth = 0;
    private int mHight = 0;
    private ArrayList<MyDateFormat> mDateList = new ArrayList<MyDateFormat> ();
    /**
     * One row per hour: column 0 is the point's x and column 1 its y. setLineInfo fills it, and it
     * stays empty until the first onMeasure.
     */
    public int mLINE[][] = new int[0][0];
    /**
     * Axis bounds: the largest hourly value plus 10% and the smallest non-zero value minus 10%.
     * Both stay 0 while every hour is 0.
     */
    private int mMax = 0;
    private int mMin = 0;
    private TextView mTextView;

    private Context mContext;
    public GraphTodayView (Context context, View view) {
        super(context);
        mTextView = (TextView) view;
        mContext = context;

        SharedPreferences prefs = context.getSharedPreferences("com.ralbeto.oclock.oclockmanager_preferences", Context.MODE_PRIVATE);
        String target = prefs.getString("target_select","6000");
        Log.v(TAG, " init get target = " + target);
        // parseInt throws NumberFormatException if the stored preference is not a decimal integer.
        // A target of 0 makes getAvg divide by zero.
        mTarget = Integer.parseInt(target);

        init();
        // Values are loaded only here, so the chart shows the counts as they were when the view
        // was built.
        getNowTime();
    }

    private void dump() {
        for(MyDateFormat mdf : mDateList) {
            Log.v(TAG, " NOW value = " + mdf.getValue() + " hour = " + mdf.Hour + " year = " + mdf.Year + " month = " + mdf.Month);
        }
    }

    /**
     * Builds mDateList with 24 entries by running one provider query per hour. Index i holds the
     * summed steps for hour i of the date taken from mdf.
     */
    private void getNowTime() {
        int i = 0;
        for(i = 0; i < HOURS_OF_DAY; i ++) {
            MyDateFormat mdf = new MyDateFormat();
            mdf.getAndSet(null);
            // Hours are queried as 0 to 23, so no +1 is applied, unlike the day in the month view.
            // Year, month and day come from mdf as filled by getAndSet.
            String selection = "item_year=" + mdf.Year + " AND item_month=" + mdf.Month
                    + " AND item_day=" + mdf.Day + " AND item_hour=" + i;
            Cursor c = mContext.getContentResolver().query(Utils.CONTENT_URI, null, selection, null, null);
            int hourStep = 0;
            // A null cursor or one with no rows leaves the hour at 0. Every matching row is added,
            // so several rows for one hour are summed.
            if (c != null) {
                c.moveToFirst();
                Log.v(TAG, " get count = " + c.getCount());
                for (int j = 0; j < c.getCount(); j++) {
                    // column 2 holds the step count
                    hourStep += c.getInt(2);
                    c.moveToNext();
                }
                c.close();
            }
            Log.v(TAG, " hourStep = " + hourStep);
            mdf.setValue(hourStep);
            mdf.setHour(i);
            mDateList.add(mdf);
        }
    }

    /**
     * Paints: solid orange for the baseline and its labels, black for the data line and dots,
     * dashed orange and dashed red for the guide and grid lines, and orange 30 px text for the
     * header.
     */
    private void init() {
        Log.v(TAG, " init ");
        mGroundPaint = new Paint();
        mGroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mGroundPaint.setAntiAlias(true);
        mGroundPaint.setColor(Color.parseColor("#EE7621"));
        mGroundPaint.setStrokeWidth(10);

        mTodayLinePaint = new Paint();
        mTodayLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mTodayLinePaint.setAntiAlias(true);
        mTodayLinePaint.setColor(Color.parseColor("#B5B5B5"));
        mTodayLinePaint.setStrokeWidth(10);

        mP1LinePaint = new Paint();
        mP1LinePaint.setStrokeCap(Paint.Cap.ROUND);
        mP1LinePaint.setAntiAlias(true);
        mP1LinePaint.setColor(Color.BLACK);
        mP1LinePaint.setStrokeWidth(10);

        mCenterLinePaint = new Paint();
        mCenterLinePaint.setStyle(Paint.Style.STROKE);
        mCenterLinePaint.setAntiAlias(true);
        mCenterLinePaint.setColor(Color.parseColor("#EE7621"));
        mCenterLinePaint.setStrokeWidth(5);
        PathEffect effects = new DashPathEffect(new float[] {10, 10, 10, 10}, 1);
        mCenterLinePaint.setPathEffect(effects);

        mTopLinePaint = new Paint();
        mTopLinePaint.setStyle(Paint.Style.STROKE);
        mTopLinePaint.setAntiAlias(true);
        mTopLinePaint.setColor(Color.RED);
        mTopLinePaint.setStrokeWidth(5);
        PathEffect effectsTop = new DashPathEffect(new float[] {5, 5, 5, 5}, 1);
        mTopLinePaint.setPathEffect(effectsTop);

        mAppPaint = new Paint();
        mAppPaint.setStyle(Paint.Style.STROKE);
        mAppPaint.setStrokeCap(Paint.Cap.ROUND);
        mAppPaint.setAntiAlias(true);
        mAppPaint.setColor(Color.parseColor("#EE7621"));
        mAppPaint.setTextSize(30);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("Daily Step", 30, 30, mAppPaint);
        // The header number is today's total over all 24 hours.
        canvas.drawText(Integer.toString(getDailyTotal()), 300, 30, mAppPaint);

        canvas.drawLine(GROUND_START_X, GROUND_START_Y, GROUND_END_X, GROUND_START_Y, mGroundPaint);
        // Axis labels sit 60 px left of the chart, mMin at the baseline and mMax at the top,
        // matching the scale that valueToGraph uses.
        canvas.drawText(Integer.toString(mMin), GROUND_START_X - 60, GROUND_START_Y, mGroundPaint);

        Path pathCenter = new Path();
        pathCenter.moveTo(GROUND_START_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH/2);
        pathCenter.lineTo(GROUND_END_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH/2);
        canvas.drawPath(pathCenter, mCenterLinePaint);
        canvas.drawText(Integer.toString(mMax), GROUND_START_X - 60, GROUND_START_Y - GRAPH_TOTAL_HIGTH, mGroundPaint);
        Path pathTop = new Path();
        pathTop.moveTo(GROUND_START_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);
        pathTop.lineTo(GROUND_END_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);
        canvas.drawPath(pathTop, mTopLinePaint);
        // Hourly grid lines use the orange dashed paint, at the same x as each hour's point.
        for(int i = 0; i < HOURS_OF_DAY ; i++) {
            Path path= new Path();
            path.moveTo(GROUND_START_X + (i+1)*WIDTH_LINE_GAP, GROUND_START_Y);
            path.lineTo(GROUND_START_X + (i+1)*WIDTH_LINE_GAP, GROUND_START_Y - GRAPH_TOTAL_HIGTH);

            canvas.drawPath(path, mCenterLinePaint);
        }

        // A segment is skipped when both of its hours sit on the baseline, so idle stretches show
        // no line. A dot marks the start of each drawn segment, so hour 23, or any point that only
        // ends a segment, gets no dot.
        for(int i = 0; i < HOURS_OF_DAY - 1; i++) {
            if (mLINE[i][1] == GROUND_END_Y && mLINE[i+1][1] == GROUND_END_Y) {
                continue;
            }
            canvas.drawLine(mLINE[i][0],mLINE[i][1], mLINE[i+1][0],mLINE[i+1][1],mP1LinePaint);
            canvas.drawCircle(mLINE[i][0],mLINE[i][1], 10, mP1LinePaint);
        }
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Layout is done here rather than in onDraw. The order matters: geometry, then the scale from
     * the hourly values, then the points, which need both.
     */
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {

        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(mWidth, mHight);

        // The chart takes the middle 8/10 of the width and height, with its baseline at 9.5/10 of
        // the height. For example, 1000 x 500 px gives x from 100 to 900, a baseline y of 475 and
        // a height of 400.
        int tempx = mWidth / 10;
        int tempy = mHight / 10;
        GROUND_START_X = tempx;
        GROUND_START_Y= (int)(tempy*9.5);
        GROUND_END_X = tempx * 9;
        GROUND_END_Y = (int)(tempy*9.5);
        GRAPH_TOTAL_WIDTH = tempx * 8;
        GRAPH_TOTAL_HIGTH = tempy * 8;
        // A width of 800 gives 800 / 24 = 33 px, so the points run from x 133 to 892.
        WIDTH_LINE_GAP = GRAPH_TOTAL_WIDTH/HOURS_OF_DAY;

        getDailyMaxAndMin();
        setLineInfo();
        mTextView.setText(getAvg() + "%");
    }

    private void setLineInfo(){
        // The first x is one gap right of GROUND_START_X, and each later row adds one more gap.
        mLINE = new int[HOURS_OF_DAY][HOURS_OF_DAY];
        mLINE[0][0] = GROUND_START_X + WIDTH_LINE_GAP;
        for(int i = 0; i < HOURS_OF_DAY; i++) {
            mLINE[i][1] = valueToGraph(mDateList.get(i));
            if(i != HOURS_OF_DAY-1) {
                mLINE[i+1][0] = mLINE[i][0] + WIDTH_LINE_GAP;
            }
        }
    }

    /**
     * max is the largest hourly value and min the smallest non-zero one, so idle hours don't pull
     * the scale down to 0. Hours of 300 and 1200 give mMax 1320 and mMin 270. If every hour is 0,
     * mMax and mMin keep their earlier values.
     */
    private void getDailyMaxAndMin() {
        int max = 0;
        int min = 0;
        for (int i = 0; i < HOURS_OF_DAY; i++) {
            int temp = mDateList.get(i).getValue();
            if (temp > max) {
                max = temp;
            }
        }
        min = max;
        for (int i = 0; i < HOURS_OF_DAY; i++) {
            int temp = mDateList.get(i).getValue();
            if (temp < min && temp != 0) {
                min = temp;
            }
        }
        if (max != 0) {
            mMax = (int) (max * (1 + 0.1));
            mMin = (int) (min * (1 - 0.1));
        }
        Log.v(TAG, " get max = " + max + " get min = " + min + " get mMax = " + mMax + " get mMin = " + mMin);
    }

    /**
     * Maps a value to a y pixel, with larger values drawn higher. A value of 0, or an all-zero
     * day, sits on the baseline, which is also what lets onDraw skip idle segments. Otherwise the
     * value is scaled linearly from mMin to mMax: mMin 270, mMax 1320, height 400 and value 795
     * give 200 px, so y = 475 - 200 = 275.
     */
    private int valueToGraph (MyDateFormat mdf) {
        int value = mdf.getValue();
        double graph = 0;
        if(mMax != 0) {
            if(value == 0)
                return GROUND_END_Y;

            int APART = (int)((mMax - mMin)/(double)GRAPH_TOTAL_HIGTH);
            graph = ((double)(value - mMin)/(double)(mMax - mMin)) * (double)GRAPH_TOTAL_HIGTH;
            // Non-zero values at or near mMin are lifted to 3 px so they stand apart from hours
            // with no steps.
            if(graph <= 3)
                graph = 3;
            return GROUND_END_Y - (int)graph;
        } else {
            return GROUND_END_Y;
        }

    }

    private int getDailyTotal(){
        int temp = 0;
        for (int i = 0; i < HOURS_OF_DAY; i++) {
            temp += mDateList.get(i).getValue();
        }
        return temp;
    }

    /**
     * Returns today's total as a whole percentage of the target, truncated by integer division.
     * 4500 steps with a target of 6000 give 450000 / 6000 = 75, and values above 100 are possible.
     */
    private int getAvg(){
        int temp = 0;
        for (int i = 0; i < HOURS_OF_DAY; i++) {
            temp += mDateList.get(i).getValue();
        }
        return temp*100/mTarget;
    }

}
