/*
 * Draws a line graph of today's steps per hour, with the day's total, min and max labels and
 * dashed guide lines, and writes the percentage of a step target into a caller-supplied TextView.
 * The constructor reads the target from shared preferences and fills mDateList with 24 hourly sums
 * queried through StepCounterCP, one query per hour. onMeasure then derives the pixel geometry,
 * computes the axis bounds with getDailyMaxAndMin and turns each hourly sum into a point in mLINE.
 * onDraw only paints from those results, so a measure pass must come before drawing. The geometry
 * fields are static, so every instance shares and overwrites them.
 */
package com.ralbeto.oclock.stepcounter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import java.util.Iterator;

public class GraphTodayView extends View {

    /**
     * Number of hourly slots; mDateList, mLINE and every loop in this class are sized by it.
     */
    public static int                   HOURS_OF_DAY = 24;
    public static String                TAG = "YCC_Phone_TodayView";

    private Paint                       mGroundPaint;
    private Paint                       mTodayLinePaint;
    private Paint                       mP1LinePaint;
    private Paint                       mCenterLinePaint;
    private Paint                       mTopLinePaint;
    private Paint                       mAppPaint;
    
    private static SQLiteDatabase       db;    
    private Context                     mContext;
    private TextView                    mTextView;
    /**
     * Daily step goal used as the divisor in getAvg; the constructor replaces this default with
     * the stored preference.
     */
    private int                         mTarget = 6000;

    private int                         mWidth = 0;
    private int                         mHight = 0;
    public static int                   GRAPH_TOTAL_WIDTH = 0;
    public static int                   GRAPH_TOTAL_HIGTH = 0;
    public static int                   GROUND_START_X = 0;
    public static int                   GROUND_START_Y = 0;
    public static int                   GROUND_END_X = 0;
    public static int                   GROUND_END_Y = 0;
    public static int                   WIDTH_LINE_GAP = 0;
    /**
     * Row i holds the x pixel (index 0) and y pixel (index 1) of hour i's point. It stays an empty
     * array until onMeasure calls setLineInfo, and onDraw indexes it directly.
     */
    public int[][]                      mLINE = new int[0][0];

    /**
     * One entry per hour, indexed by hour 0 to 23, filled once by the constructor.
     */
    private ArrayList<MyDateFormat>     mDateList = new ArrayList<MyDateFormat>();
    /**
     * Axis bounds set by getDailyMaxAndMin; they stay 0 when no hour has steps, and valueToGraph
     * then puts every point on the baseline.
     */
    private int                         mMax = 0;
    private int                         mMin = 0;

    public GraphTodayView(Context context, View v) {
        super(context);

        // v must be a TextView or the cast throws; onMeasure writes the target percentage into it.
        mTextView       = (TextView)v;
        mContext        = context;

        // The preference is stored as a string, hence the string default and the parseInt; a
        // non-numeric stored value makes parseInt throw.
        String text_target = context.getSharedPreferences("com.ralbeto.oclock.oclockmanager_preferences",
                                                          Context.MODE_PRIVATE).getString("target_select", "6000");

        Log.v(TAG, " init get target = "+ text_target);
        mTarget = Integer.parseInt(text_target);

        // Paints are built and the hourly data is loaded here, so both are ready before the first
        // measure pass.
        init();
        getNowTime();
    }

    private void dump() {

        /* Get all record */
        Iterator<MyDateFormat> iterator = mDateList.iterator();
        while(iterator.hasNext()) {
            MyDateFormat ptr = iterator.next();
            Log.v(TAG, " NOW value = " + ptr.getValue() +
                       " hour = " + ptr.Hour +
                       " year = " + ptr.Year +
                       " month = " + ptr.Month);
        }
    }

    /**
     * For each hour i of the current date, queries StepCounterCP for rows with today's year, month
     * and day and hour i, and adds up column index 2 of every returned row. An hour with no rows,
     * or a null cursor, yields 0. Each entry keeps today's date from getAndSet but has its hour
     * overwritten with i.
     */
    private void getNowTime() {
        for(int i=0;i<HOURS_OF_DAY;i++) {
            MyDateFormat format = new MyDateFormat();
            format.getAndSet(null);

            String selection = ItemDB.COLUMN_ITEM_YERA + "=" + format.Year +
                             " AND " + ItemDB.COLUMN_ITEM_MONTH + "=" + format.Month +
                             " AND " + ItemDB.COLUMN_ITEM_DAY + "=" + format.Day +
                             " AND " + ItemDB.COLUMN_ITEM_HOUR + "=" + i;

            Cursor c = mContext.getContentResolver().query(StepCounterCP.CONTENT_URI,null,selection,null,null);

            int HourStep = 0;
            if ( c != null ) {
                // On an empty cursor getCount is 0, so the loop never reads from the invalid
                // position.
                c.moveToFirst();
                Log.v(TAG, " get count = " + c.getCount());
                for(int j=0;j<c.getCount();j++){
                    HourStep = HourStep + c.getInt(2);
                    c.moveToNext();
                }
                c.close();
            }
            Log.v(TAG, " hourStep = " + HourStep + " section =  "+selection);
            format.setValue(HourStep);
            format.setHour(i);

            mDateList.add(format);
        }
    }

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

        // Dash pattern of 10 px on, 10 px off.
        PathEffect effect = new DashPathEffect(new float[]{10, 10, 10, 10}, 1);
        mCenterLinePaint.setPathEffect(effect);

        mTopLinePaint = new Paint();
        mTopLinePaint.setStyle(Paint.Style.STROKE);
        mTopLinePaint.setAntiAlias(true);
        mTopLinePaint.setColor(Color.RED);
        mTopLinePaint.setStrokeWidth(5);

        PathEffect effectTop = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
        mTopLinePaint.setPathEffect(effectTop);        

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

        // Header drawn at fixed pixel positions; the number is the sum of all 24 hourly values.
        canvas.drawText("Step Counter", 30, 30, mAppPaint);
        canvas.drawText(Integer.toString(getDailyTotal()), 300, 30, mAppPaint);

        // Solid baseline at GROUND_START_Y labelled with mMin; the y scale runs from mMin here up
        // to mMax, GRAPH_TOTAL_HIGTH pixels above.
        canvas.drawLine(GROUND_START_X, GROUND_START_Y, GROUND_END_X, GROUND_START_Y , mGroundPaint);
        canvas.drawText(Integer.toString(mMin), GROUND_START_X-30, GROUND_START_Y, mGroundPaint);

        // Dashed line at half height, then the mMax label and the red dashed top line at full
        // height.
        Path pathCenter = new Path();
        pathCenter.moveTo(GROUND_START_X, GROUND_START_Y - (GRAPH_TOTAL_HIGTH / 2));
        pathCenter.lineTo(GROUND_END_X, GROUND_START_Y - (GRAPH_TOTAL_HIGTH /2));

        canvas.drawPath(pathCenter, mCenterLinePaint);
        canvas.drawText(Integer.toString(mMax), GROUND_START_X-30, GROUND_START_Y - GRAPH_TOTAL_HIGTH, mGroundPaint);

        Path pathTop = new Path();
        pathTop.moveTo(GROUND_START_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);
        pathTop.lineTo(GROUND_END_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);

        canvas.drawPath(pathTop, mTopLinePaint);

        // Joins each hour's point to the next, 23 segments for 24 points, and puts a dot at each
        // segment's start. A segment whose two ends both sit on the baseline (two zero hours in a
        // row, or mMax of 0) is skipped, so idle stretches draw nothing over the ground line.
        for (int i=0;i<HOURS_OF_DAY -1;i++) {
            if (mLINE[i][1]==GROUND_END_Y && mLINE[i+1][1]==GROUND_END_Y) {

            } else {
                canvas.drawLine(mLINE[i][0], mLINE[i][1], mLINE[i+1][0], mLINE[i+1][1], mP1LinePaint);
                canvas.drawCircle(mLINE[i][0], mLINE[i][1], 10, mP1LinePaint);
            }
        }

        // Dashed vertical at each hour's x, GROUND_START_X + (i+1)*WIDTH_LINE_GAP, the same
        // spacing setLineInfo uses, so every point lands on a vertical.
        for (int i=0;i<HOURS_OF_DAY;i++){
            Path path = new Path();
            path.moveTo(GROUND_START_X + ((i+1)*WIDTH_LINE_GAP),GROUND_START_Y);
            path.lineTo(GROUND_START_X + ((i+1)*WIDTH_LINE_GAP),GROUND_START_Y - GRAPH_TOTAL_HIGTH);
            canvas.drawPath(path, mCenterLinePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Takes the full size offered by the parent and lays the plot out on a tenth-of-size grid.
     * Example: 1080x1000 gives tempx 108 and tempy 100, a baseline at y 950, x from 108 to 972, a
     * plot of 864x800 and an hour gap of 36. Scaling and points are recomputed on every measure,
     * and the percentage text is refreshed.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHight = MeasureSpec.getSize(heightMeasureSpec);     

        setMeasuredDimension(mWidth , mHight);
        
        int tempx = mWidth/10;
        int tempy = mHight/10;

        GROUND_START_X = tempx;
        // tempy is an int, so the product is truncated: tempy 33 gives 313.
        GROUND_START_Y = (int)(tempy*9.5);

        GROUND_END_X = tempx*9;
        GROUND_END_Y = (int)(tempy*9.5);

        GRAPH_TOTAL_WIDTH = tempx*8;
        GRAPH_TOTAL_HIGTH = tempy*8;

        // Integer division drops the remainder: 864/24 is exactly 36, but 800/24 gives 33, so the
        // last hour sits 8 px left of GROUND_END_X.
        WIDTH_LINE_GAP= GRAPH_TOTAL_WIDTH/HOURS_OF_DAY;

        // Must run before setLineInfo, because valueToGraph scales against mMax and mMin.
        getDailyMaxAndMin();

        setLineInfo();

        mTextView.setText(getAvg()+"%");
    }

    /**
     * x starts one gap right of GROUND_START_X and grows by WIDTH_LINE_GAP, so hour i sits at
     * GROUND_START_X + (i+1)*gap; y comes from valueToGraph.
     */
    private void setLineInfo() {

        mLINE =  new int[HOURS_OF_DAY][HOURS_OF_DAY];
        mLINE[0][0] = GROUND_START_X + WIDTH_LINE_GAP;

        for (int i=0;i<HOURS_OF_DAY;i++) {
            mLINE[i][1] = valueToGraph(mDateList.get(i));

            Log.v(TAG, " i = " + i + " "+ mLINE[i][1]);

            if(!(i==HOURS_OF_DAY -1)) {
                mLINE[i+1][0] = mLINE[i][0]+WIDTH_LINE_GAP;
            }
        }
    }

    /**
     * max is the largest hourly value and min the smallest non-zero one, since zero hours are
     * ignored; mMax then gets 10% headroom and mMin 10% footroom. Example: hours of 500 and 100
     * steps with the rest 0 give mMax 550 and mMin 90. A single active hour of 200 gives min equal
     * to max, so 220 and 180. If every hour is 0, the fields keep their previous values.
     */
    private void getDailyMaxAndMin() {
        int temp = 0;
        int max = 0;
        int min = 0;
        int i;

        for  (i=0;i<HOURS_OF_DAY;i++) {
            temp = mDateList.get(i).getValue();
            if(temp>max)
                max = temp;
        }

        min = max;

        for  (i=0;i<HOURS_OF_DAY;i++) {
            temp = mDateList.get(i).getValue();
            if(temp<min && temp!=0)
                min = temp;
        }

        if(max!=0){
            mMax = (int) (max *1.1);
            mMin = (int) (min *0.9);
        }

        Log.v(TAG, " get max = "+max+" get min = "+min+" get mMax = " + mMax +" get mMin = "+mMin);
    }

    /**
     * The height above the baseline is (value - mMin)/(mMax - mMin) * GRAPH_TOTAL_HIGTH, truncated
     * and subtracted from GROUND_END_Y. Zero hours, and every hour when mMax is 0, stay on the
     * baseline. With mMax 550, mMin 90 and height 800, 500 steps map to 950 - 713 = 237, and 100
     * steps to 950 - 17 = 933.
     */
    private int valueToGraph(MyDateFormat item) {

        int valueToLineP = GROUND_END_Y;
        int value = item.getValue();
        int temp = 0;
        double temp2 = 0;
        double percent = 0;

        if(!(mMax==0)){
            if (!(value == 0)) {
                temp = (int)((mMax - mMin)/(double)GRAPH_TOTAL_HIGTH);
                percent = ((double)(value - mMin)/(double)(mMax-mMin)) * (double)GRAPH_TOTAL_HIGTH;
            }

            Log.v(TAG, " percent = " + percent + " value = " + value + " GRAPH_TOTAL_HIGTH = "+GRAPH_TOTAL_HIGTH + 
                  " GROUND_END_Y = " + GROUND_END_Y + " temp = " + temp + " temp2 = " + temp2);

            // A non-zero hour is lifted at least 3 px, so it never lands on the baseline and its
            // segment is drawn in onDraw.
            if (percent <=3 && !(value==0))
                percent = 3;
            
            valueToLineP = GROUND_END_Y - (int)percent;
        }

        return valueToLineP;
    }

    private int getDailyTotal() {
        int temp = 0;

        for  (int i=0;i<HOURS_OF_DAY;i++) {
            temp = temp + mDateList.get(i).getValue();
        }
        return temp;
    }

    /**
     * Percentage of mTarget reached today, in integer arithmetic: 4500 steps against a 6000 target
     * give 450000/6000 = 75.
     */
    private int getAvg() {
        int temp = 0;

        for  (int i=0;i<HOURS_OF_DAY;i++) {
            temp = temp + mDateList.get(i).getValue();
        }

        temp = (temp*100)/mTarget;

        return temp;
    }    
}
