/*
 * Formats dates for display and builds UTC offset strings from the device's default time zone.
 * Each formatter is created per call.
 */
package ru.prirelix.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateHelper {

	/**
	 * Caches the first result, so a time-zone change while the process runs is not picked up.
	 */
	private static String _timezoneOffset = null;

	public static String getCommentDate(Date date) {
	
		// The Russian locale makes MMMM produce Russian month names.
		DateFormat dtf = new SimpleDateFormat("dd MMMM HH:mm", new Locale("ru", "RU"));
		return dtf.format(date);
	}
	
	public static String getNowTime() {
		DateFormat dtf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		return dtf.format(new Date());
	}
	
	public static String getCurrentTimezoneOffset() {
		
		if (_timezoneOffset != null)
			return _timezoneOffset;
		
	    TimeZone tz = TimeZone.getDefault();
	  	    
	    // Integer division drops minutes and truncates toward zero, so -3:30 gives -3 and the
	    // result "-03:00". An offset of -0:30 gives 0 and the result "+00:00".
	    int hours = tz.getRawOffset() / (1000 * 60 * 60);
	    
	    _timezoneOffset = (hours >= 0 ? "+" : "-") + (Math.abs(hours)  < 10 ? "0" : "") + String.valueOf(Math.abs(hours)) + ":00";
	    
	    return _timezoneOffset;
	}
	
    public static String getBirthDate(Date date) {

        DateFormat dtf = new SimpleDateFormat("dd.MM.yyyy");
        return dtf.format(date);
    }

    public static String getUtcOffset()
    {
		// Uses the raw offset, which excludes daylight saving. Minutes are kept, so +5:30 gives
		// "+05:30".
		int iOffset = java.util.TimeZone.getDefault().getRawOffset();
		boolean bNegative = iOffset < 0;
		if (bNegative) iOffset = -iOffset;
		
	    int iOffsetHour = iOffset / (60*60*1000);
	    int iOffsetMinute = (iOffset - iOffsetHour*60*60*1000) / (60*1000);
	    
	    String sOffsetHour = Integer.toString(iOffsetHour);
	    String sOffsetMinute = Integer.toString(iOffsetMinute);
	    String sSign = "+";
	    if (bNegative)
	    	sSign = "-";
	    if (iOffsetHour<10)
	    	sOffsetHour = "0" + sOffsetHour;
	    if (iOffsetMinute<10)
	    	sOffsetMinute = "0" + sOffsetMinute;
	    	
	    return    sSign + sOffsetHour + ":" + sOffsetMinute;	
    }
}
