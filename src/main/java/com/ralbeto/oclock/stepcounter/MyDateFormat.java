package com.ralbeto.oclock.stepcounter;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds one time bucket and its step value. All time fields default to 0.
 */
public class MyDateFormat {
    
       public static final String TAG = "YCC_Step_DateFormat";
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
        * The timestamp must have the form "yyyy-MM-dd HH:mm:ss"; null means now, in local time.
        * Seconds are not parsed. A string without a space or without enough fields throws an index
        * or number-format exception.
        */
       public void getAndSet(String timestamp) {

           String temp = "";
           SimpleDateFormat formatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");

           if(timestamp!=null)
               temp = timestamp;
           else
               temp = formatter.format(new Date());

           String[] AfterSplit      = temp.split(" ");
           for (String ptr: AfterSplit) {}

           String[] sec             = AfterSplit[0].split("-");
           for (String ptr:sec) {}

           String[] bit             = AfterSplit[1].split(":");
           for (String tmp:bit) {}

           TimeStamp = temp;
           Year = Integer.parseInt(sec[0]);
           Month = Integer.parseInt(sec[1]);
           Day = Integer.parseInt(sec[2]);
           // HH gives hours 0-23, the same range as the graph's hour indices.
           Hour = Integer.parseInt(bit[0]);
           Minute = Integer.parseInt(bit[1]);
       }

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
