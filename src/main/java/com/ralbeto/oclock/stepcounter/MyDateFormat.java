/*
 * Carries one step value together with the date and time fields it belongs to. getAndSet fills
 * those fields by splitting a yyyy-MM-dd HH:mm:ss string, either passed in or built from the
 * current clock.
 */
package com.ralbeto.oclock.stepcounter;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDateFormat {
    
       public static final String TAG = "YCC_Step_DateFormat";
       /**
        * Only Value is private; the time fields are public and are read directly by callers such
        * as GraphTodayView.
        */
       private int Value = 0;
       public String TimeStamp;
       public int LineP = 0;

       /* Time */
       public int Year = 0;
       public int Month = 0;
       public int Day = 0;
       public int Hour = 0;
       public int Minute = 0;

       public MyDateFormat() {
       }

       public MyDateFormat(int value,String TimeStmp,int year,int month,int day,int hour, int minute) {
           Value = value;
           TimeStamp = TimeStmp;
           Year = year;
           Month = month;
           Day = day;
           Hour = hour;
           Minute = minute;
       }

       public MyDateFormat(int value,int year,int month,int day) {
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
           Hour= value;
       }

       /**
        * Splits on the single space, then on '-' and ':', so a time part of 14:05:33 gives Hour 14
        * and Minute 5, and the seconds are not stored in a field. A null timestamp uses the
        * current time in the default time zone. A string of another shape throws from the array
        * indexing or from parseInt.
        */
       public void getAndSet(String timestamp) {

           String temp = "";
           SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");

           if(timestamp!=null)
               temp = timestamp;
           else
               temp = formatter.format(new Date());

           String[] AfterSplit      = temp.split(" ");
           String[] dateParts             = AfterSplit[0].split("-");
           String[] timeParts             = AfterSplit[1].split(":");

           TimeStamp = temp;
           Year = Integer.parseInt(dateParts[0]);
           Month = Integer.parseInt(dateParts[1]);
           Day = Integer.parseInt(dateParts[2]);
           Hour = Integer.parseInt(timeParts[0]);
           Minute = Integer.parseInt(timeParts[1]);
       }

       /**
        * Logs every field on one line under TAG.
        */
       public void dump() {
           Log.v(TAG, " Get Today " + 
                      " value = " + Value + 
                      " currentTimeStamp = " + " " + TimeStamp + 
                      " Year = " + Year +
                      " Month = " +Month + 
                      " Day = " + Day + 
                      " Hour = " +Hour +
                      " Minute = " + Minute + 
                      "!!!!!!!!!!!");
       }
}
