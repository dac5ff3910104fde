/*
 * Draws a line graph of step totals for the seven days of the current week, Sunday through
 * Saturday. The constructor reads the daily target from shared preferences and builds one
 * MyDateFormat per day, holding the sum of that day's rows from the step content provider.
 * onMeasure then lays out the plot area, derives a padded value range from the week's data and
 * turns each day into a pixel point. It also writes the week's average percent of target into the
 * supplied TextView. onDraw only reads that layout and those points, so it needs onMeasure to have
 * run first.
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class GraphWeekView extends View {
	public static String TAG="YCC_Phone_GraphWeekView";
	public static int A_WEEK_DAYAS = 7;
	/**
	 * Plot geometry is written by onMeasure and read by onDraw; the fields are static, so they
	 * hold the values from whichever instance was measured last.
	 */
	public static int GRAPH_TOTAL_WIDTH= 0;
	public static int GRAPH_TOTAL_HIGTH = 0;
	public static int GROUND_START_X=0;
	public static int GROUND_START_Y=0;
	public static int GROUND_END_X=0;
	public static int GROUND_END_Y=0;	
	public static int WIDTH_LINE_GAP = 0;	
	private Paint mGroundPaint;
	private Paint mP1LinePaint;
	private Paint mTodayLinePaint;
	private Paint mCenterLinePaint;
	private Paint mTopLinePaint;
	private Paint mAppPaint;
	private Context mContext;
	private int mTarget = 6000;
	private int mWidth = 0;
	private int mHight = 0;
	private TextView mTextView;
	/**
	 * Filled by getNowTime with exactly seven entries, Sunday first, each carrying that day's step
	 * sum.
	 */
	private ArrayList<MyDateFormat> mDateList = new ArrayList<MyDateFormat>();
	/**
	 * One [x, y] pixel point per day, built by setLineInfo; it stays empty until onMeasure runs,
	 * so onDraw cannot index it before then.
	 */
	public int mLINE[][] = new int[0][];	
	/**
	 * Padded top and bottom of the value range, set by getDailyMaxAndMin; both stay 0 when the
	 * whole week has no steps.
	 */
	private int mMax = 0;
	private int mMin = 0;
	/**
	 * The TextView is cast from the passed View and later receives the weekly average; a
	 * non-numeric target_select preference makes parseInt throw here.
	 */
	public GraphWeekView(Context context, View textview) {
		super(context);
		mTextView = (TextView)textview;	
		mContext = context;
		SharedPreferences pref = context.getSharedPreferences("com.ralbeto.oclock.oclockmanager_preferences", Context.MODE_PRIVATE);
        String targetSelect = pref.getString("target_select", "6000");
        Log.v(TAG," init get target = " +targetSelect);
        mTarget = Integer.parseInt(targetSelect);
		init();
		getNowTime();		
	}
	private void dump(){	
		for (MyDateFormat mdf : mDateList) {
			Log.v(TAG," mdf value = "+mdf.getValue() 
			+" days = "+mdf.TimeStamp);
		}
	}		
	
	/**
	 * Returns the current date and time shifted by i days, so negative i gives past days and
	 * positive i gives future days, in yyyy-MM-dd HH:mm:ss form.
	 */
	private String getPreviousDay(int i){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar=Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, i);
        String time=dateFormat.format(calendar.getTime());       
        return time;
	}
	
	
	/**
	 * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each case starts at offset 1 -
	 * dayOfWeek. On a Wednesday (4), for example, offsets -3 to 3 give Sunday through Saturday.
	 * Days after today are queried as well, and so every valid day adds seven items.
	 */
	private void getNowTime(){
        Calendar calendar = Calendar.getInstance();
        int weekOfMonth = calendar.get(Calendar.WEEK_OF_MONTH);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        SimpleDateFormat simpleDateFormat =   new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar cal = Calendar.getInstance();
		// Collect the seven days of the current week, Sunday first
		switch(dayOfWeek){
		case 1: //sunday
			for(int i = 0 ; i < A_WEEK_DAYAS ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);				
			}
			break;
		case 2://monday	
			for(int i = -1 ; i < A_WEEK_DAYAS - 1 ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;	
		case 3://tuesday
			for(int i = -2 ; i < A_WEEK_DAYAS - 2 ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;		
		case 4://wednesday
			for(int i = -3 ; i < A_WEEK_DAYAS - 3 ; i ++){
				String preDays = getPreviousDay(i);				
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;				
		case 5://thursday
			for(int i = -4 ; i < A_WEEK_DAYAS - 4 ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;	
		case 6://friday
			for(int i = -5 ; i < A_WEEK_DAYAS - 5 ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;
		case 7://saturday
			for(int i = -6 ; i < A_WEEK_DAYAS - 6 ; i ++){
				String preDays = getPreviousDay(i);
				Log.v(TAG," preDays = "+preDays);
				addItem(preDays);
			}
			break;			
		}		
	}
	
	/**
	 * Parses the timestamp into year, month and day and sums column index 2 over every provider
	 * row matching that date. A null cursor or an empty result leaves the sum at 0. The month is
	 * the 1-based value from the string.
	 */
	private void addItem(String currentTimeStamp){
		MyDateFormat mdf = new MyDateFormat();	
		mdf.getAndSet(currentTimeStamp);
		int DayStep = 0;	
		String selection = Utils.COLUMN_ITEM_YERA+"="+mdf.Year+" AND "+Utils.COLUMN_ITEM_MONTH+"="+mdf.Month+" AND "+Utils.COLUMN_ITEM_DAY+"="+mdf.Day;		
        Cursor cursor = mContext.getContentResolver().query(Utils.CONTENT_URI, null, selection, null, null);
        if (cursor != null) {
            // moveToFirst precedes the loop so that getInt reads the first row; the loop count
            // comes from getCount, so an empty cursor reads nothing.
            cursor.moveToFirst();
            Log.v(TAG," get count = "+cursor.getCount());
            for (int j = 0; j < cursor.getCount(); j++) {
            	DayStep +=cursor.getInt(2);
                cursor.moveToNext();
            }            
            cursor.close();
        }   
		Log.v(TAG," DayStep = "+DayStep+" i = "+mdf.Day);
		mdf.setValue(DayStep);
		mDateList.add(mdf);
	}
	
	/**
	 * Ground paint draws the base line and the min/max labels, the dashed orange paint draws the
	 * midline and the day verticals, the dashed red paint draws the top line, and the black paint
	 * draws the data line and dots.
	 */
	private void init() {
		Log.v(TAG," init ");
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
	    PathEffect effect = new DashPathEffect(new float[]{10,10,10,10},1);
	    mCenterLinePaint.setPathEffect(effect);      
	    
		mTopLinePaint = new Paint();	
	    mTopLinePaint.setStyle(Paint.Style.STROKE);    
	    mTopLinePaint.setAntiAlias(true);
	    mTopLinePaint.setColor(Color.RED);
	    mTopLinePaint.setStrokeWidth(5);
	    PathEffect effectTop = new DashPathEffect(new float[]{5,5,5,5},1);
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
	    canvas.drawText("Weekly Counter" , 30 , 30, mAppPaint);
	    // The week's total steps, drawn beside the title.
	    canvas.drawText(Integer.toString(getDailyTotal()) , 300 , 30, mAppPaint);	    
	    canvas.drawLine(GROUND_START_X, GROUND_START_Y,GROUND_END_X, GROUND_START_Y, mGroundPaint);	   
	    // The bottom of the range is labeled at ground level and the top at GRAPH_TOTAL_HIGTH
	    // above it, so the vertical axis spans mMin to mMax.
	    canvas.drawText(Integer.toString(mMin) , GROUND_START_X - 60 , 
	    		GROUND_START_Y, mGroundPaint);	
	    
	    Path pathCenter = new Path();
	    pathCenter.moveTo(GROUND_START_X, GROUND_START_Y - (GRAPH_TOTAL_HIGTH / 2));
	    pathCenter.lineTo(GROUND_END_X, GROUND_START_Y - (GRAPH_TOTAL_HIGTH / 2));
	    canvas.drawPath(pathCenter, mCenterLinePaint);  
	    canvas.drawText(Integer.toString(mMax) , GROUND_START_X - 60 ,
	    		GROUND_START_Y - GRAPH_TOTAL_HIGTH, mGroundPaint);             
	    Path pathTop = new Path();
	    pathTop.moveTo(GROUND_START_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);
	    pathTop.lineTo(GROUND_END_X, GROUND_START_Y - GRAPH_TOTAL_HIGTH);
	    canvas.drawPath(pathTop, mTopLinePaint);
	    // Day verticals sit at START_X + gap * (i + 1), the same x positions setLineInfo gives the
	    // data points.
	    for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
	    {	    	
	    	Path path = new Path();    	
	    	path.moveTo(GROUND_START_X + WIDTH_LINE_GAP * (i + 1), GROUND_START_Y);
	    	path.lineTo(GROUND_START_X + WIDTH_LINE_GAP * (i + 1), 
	    	GROUND_START_Y - GRAPH_TOTAL_HIGTH);    	
	    	canvas.drawPath(path, mCenterLinePaint);
	    }

	    // Skip segments whose both ends lie on the ground line
	    for(int i = 0 ; i < A_WEEK_DAYAS - 1 ; i ++)
	    {
		    // A point with zero steps sits exactly on GROUND_END_Y, so a segment between two zero
		    // days is skipped. Any segment with at least one non-zero end is drawn, with a dot at
		    // its left end.
		    if(mLINE[i][1] != GROUND_END_Y || mLINE[i + 1][1] != GROUND_END_Y){
			    canvas.drawLine(mLINE[i][0], mLINE[i][1], 
			    		mLINE[i + 1][0], mLINE[i + 1][1], mP1LinePaint);
				canvas.drawCircle(mLINE[i][0], mLINE[i][1], 10, mP1LinePaint);		    	
		    }		    
	    }    

	}
	
	@Override
	protected void onLayout(boolean changed, int left, 
	int top, int right, int bottom) {	
		super.onLayout(changed, left, top, right, bottom);	
	}	
 	/**
 	 * The plot uses the middle eight tenths of the width and height. For a 1000 x 800 view, tempx
 	 * is 100 and tempy is 80, which gives a ground from x 100 to 900 at y 760, a height of 640 and
 	 * a gap of 800 / 8 = 100, so days fall at x 200 through 800.
 	 */
 	@Override
	protected void onMeasure(int widthMeasureSpec, 
 	int heightMeasureSpec) {
	    mWidth = MeasureSpec.getSize(widthMeasureSpec);
	    mHight = MeasureSpec.getSize(heightMeasureSpec);
	    this.setMeasuredDimension(mWidth, mHight);
	    int tempx = mWidth / 10;
	    int tempy = mHight / 10;
	    GROUND_START_X = tempx ;
	    GROUND_START_Y = (int) (tempy * 9.5);
	    GROUND_END_X = tempx * 9 ;
	    GROUND_END_Y = (int) (tempy * 9.5) ;	
	    GRAPH_TOTAL_WIDTH = tempx * 8;
	    GRAPH_TOTAL_HIGTH = tempy * 8;
	    WIDTH_LINE_GAP = GRAPH_TOTAL_WIDTH / (A_WEEK_DAYAS + 1);	    
        // The range must be computed before setLineInfo, because valueToGraph scales each day with
        // mMax and mMin.
        getDailyMaxAndMin();	     
        setLineInfo();
        mTextView.setText(getAvg()+"%");
	}   
	
	/**
	 * Each x starts one gap right of START_X and steps by one gap per day, while y comes from
	 * valueToGraph; only columns 0 and 1 of each row are used.
	 */
	private void setLineInfo(){
		mLINE = new int[A_WEEK_DAYAS][A_WEEK_DAYAS];
		mLINE[0][0] = GROUND_START_X + WIDTH_LINE_GAP;
	    for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
	    {	    	
	    	mLINE[i][1] = valueToGraph(mDateList.get(i));
    		if(i != A_WEEK_DAYAS - 1){
    			mLINE[i + 1][0] = mLINE[i][0] + WIDTH_LINE_GAP;
    		}
    	}
	}
		
	/**
	 * The first pass takes the largest value, with 0 as its floor.
	 */
	private void getDailyMaxAndMin(){
		int max = 0;
		int min = 0;
		int cur = 0;
		for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
		{
			cur = mDateList.get(i).getValue();
			if(cur > max)
			{
				max = cur ;
			}
		}
		// Starting min at max and ignoring zeros yields the smallest non-zero day; when only one
		// day has steps, min equals max.
		min = max;
		cur = 0;
		// Smallest non-zero value of the week
		for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
		{
			cur = mDateList.get(i).getValue();
			if(cur < min && cur != 0 )
			{
				min = cur ;
			}
		}
		// This adds 10% padding on each side. For example, max 5000 and min 2000 give mMax 5500
		// and mMin 1800. An all-zero week leaves both fields unchanged.
		if(max != 0)
		{
			mMax = (int) (max * 1.1);
			mMin = (int) (min * 0.9);
		}		
		Log.v(TAG, " get max = " + max 
				+" get min = " + min
				+" get mMax = " + mMax
				+" get mMin = " + mMin);
	}

	/**
	 * Returns the y pixel for a day's value by measuring its height above the ground line as
	 * (value - mMin) / (mMax - mMin) * GRAPH_TOTAL_HIGTH. For example, 5000 with range 1800 to
	 * 5500 and height 640 gives about 553, so y = 760 - 553 = 207. Non-zero heights of 3 or less
	 * are raised to 3, while zero values and an all-zero week return GROUND_END_Y itself.
	 */
	private int valueToGraph(MyDateFormat mdf){	
		int temp = 0;
		int value = mdf.getValue();
		double temp2 = 0.0;
		double percent = 0.0;		
		if(mMax != 0)
		{
			if(value != 0)
			{
				temp = 
				 (int) ((mMax - mMin) / (double) GRAPH_TOTAL_HIGTH);
				percent = 
					(double)(value - mMin) / (mMax - mMin)
					* GRAPH_TOTAL_HIGTH;
			}			
			Log.v(TAG," percent = "+percent
			+" value = "+value+" GRAPH_TOTAL_HIGTH = "
			+GRAPH_TOTAL_HIGTH
			+" GROUND_END_Y = "+GROUND_END_Y
			+" temp = "+temp
			+" temp2 = "+temp2);
			// Keep non-zero values visibly above the ground line
			if(percent <= 3 && value != 0){
			 percent = 3;	
			}			
		}	

		return GROUND_END_Y - (int)percent;	
		
	}
	private int getDailyTotal(){
		int total = 0;
		
		for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
		{
			total += mDateList.get(i).getValue();
		}
		
		return total;
	}
	
	/**
	 * The average daily percent of target uses integer division. For example, 21000 steps against
	 * a 6000 target gives 2100000 / 6000 = 350, and 350 / 7 = 50. A target of 0 makes this throw
	 * ArithmeticException.
	 */
	private int getAvg(){
		int total = 0;
		
		for(int i = 0 ; i < A_WEEK_DAYAS ; i ++)
		{
			total += mDateList.get(i).getValue();
		}		
		return total * 100 / mTarget / A_WEEK_DAYAS;
	}
}
