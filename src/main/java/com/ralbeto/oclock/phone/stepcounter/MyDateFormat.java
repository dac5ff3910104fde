/*
 * Holds one step count together with the date and time fields it belongs to, filled either by a
 * constructor or by parsing a timestamp string in getAndSet.
 */
package com.ralbeto.oclock.phone.stepcounter;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDateFormat {
public static final String TAG = "YCC_Step_DateFormat";
private int Value;
public int Year;
public int Month;
public int Day;
public int Hour;
public int Minute;
public int LineP;
public String TimeStamp;
 
    public MyDateFormat() {

    }
	public MyDateFormat(int value, String timestamp, int year, int month, int day, int hour, int minute) {
		Value = value;
		TimeStamp = timestamp; 
		Year = year;
		Month = month;
		Day = day;
		Hour = hour;
		Minute = minute;
	}	
	
	public MyDateFormat(int value, int year, int month, int day) {
		Value = value;
		Year = year;
		Month = month;
		Day = day;
	}	
	
	public int getValue() {
		return Value;
	}
	
	public void setValue(int value) {
		Value = value;
	}	
	
	public void setHour(int value) {
		Hour = value;
	}
	
	
	/**
	 * Expects the yyyy-MM-dd HH:mm:ss shape: it splits on the space, then on dashes and colons,
	 * and ignores seconds. A string without a space or with non-numeric parts throws. Month stays
	 * 1-based as written in the string.
	 */
	public void getAndSet(String timestamp) {		
	    SimpleDateFormat simpleDateFormat; 
	    simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	        String currentTimeStamp;
	        // Use the current time when no timestamp is given
	        if (timestamp == null) {
	        	currentTimeStamp = simpleDateFormat.format(new Date());
	        }else{
	        	currentTimeStamp = timestamp;
	        }
		String[] AfterSplit = currentTimeStamp.split(" ");
		String[] dateParts = AfterSplit[0].split("-");
		String[] timeParts = AfterSplit[1].split(":");
		TimeStamp = currentTimeStamp;
		
		Year = Integer.parseInt(dateParts[0]);
		Month = Integer.parseInt(dateParts[1]);
		Day = Integer.parseInt(dateParts[2]);	
		Hour = Integer.parseInt(timeParts[0]);
		Minute = Integer.parseInt(timeParts[1]);				
	}
	
	public void dump(){		
    	Log.v(TAG, " Get Today  value = "+Value+" currentTimeStamp = " 
    	+ " "+TimeStamp
    	+" Year = "+Year+" Month = "+Month+" Day = "+Day
    	+" Hour = "+Hour+" Minute = "+Minute+"!!!!!!!!!!!");		
	}	

    
}
