/*
 * Holds a date and time chosen in a picker as separate year, month, day, hour and minute fields,
 * and rebuilds a Date from them in the holder's time zone. Until a Date constructor or any setter
 * supplies a value, the getters report the moment captured at construction, and getDate and format
 * return null and "". format chooses a long date, a long date with short time, or a short time
 * from the picker type.
 */
package ru.prirelix.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.prirelix.enu.DateTimePickerType;

public class DateHolder {

	/**
	 * Used by getDate and by the one-argument format. The no-argument constructor keeps the device
	 * default, and the Date constructors replace it with their zone, which is UTC when none is
	 * given.
	 */
	private TimeZone timeZone = TimeZone.getDefault();

	private Calendar now;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	/**
	 * When true, getDate and the getters without a value use 00:00 instead of the stored or
	 * current time.
	 */
	private boolean dropTime;

	private boolean hasValue;

	public DateHolder() {
		now = Calendar.getInstance();
		now.setTimeZone(timeZone);
		hasValue = false;
	}

	/**
	 * Reads the current local wall-clock fields and sets the same numbers in a UTC calendar, so
	 * local time is relabelled as UTC. For example, 14:30 local at UTC+3 becomes the instant 14:30
	 * UTC. Seconds and milliseconds stay as they were at the current moment.
	 */
	public static Date getCurrentDateAsGmt() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		Calendar now = Calendar.getInstance();
		now.setTimeZone(TimeZone.getTimeZone("UTC"));
		now.set(Calendar.YEAR, year);
		now.set(Calendar.MONTH, month);
		now.set(Calendar.DAY_OF_MONTH, day);

		now.set(Calendar.HOUR_OF_DAY, hour);
		now.set(Calendar.MINUTE, minute);

		return now.getTime();
	}

	public DateHolder(Date date) {
		// A Date given without a zone has its fields read, and later rebuilt, in UTC.
		this(date, TimeZone.getTimeZone("UTC"));
	}

	public DateHolder(Date date, TimeZone timeZone) {
		// Calling this() first captures now. hasValue is then switched to true below.
		this();

		Calendar c = Calendar.getInstance();
		c.setTimeZone(timeZone);
		c.setTime(date);

		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH);
		day = c.get(Calendar.DAY_OF_MONTH);

		hour = c.get(Calendar.HOUR_OF_DAY);
		minute = c.get(Calendar.MINUTE);

		this.timeZone = timeZone;

		hasValue = true;
	}

	public String format(DateTimePickerType picker) {		
		return format(picker, timeZone);
	}

	/**
	 * Any picker type other than the two checked gets a long date only. The Date is built in the
	 * holder's zone but displayed in the given zone, so the two can differ.
	 */
	public String format(DateTimePickerType picker, TimeZone timeZone) {		
		String result = "";
		if (hasValue()) {			
			DateFormat df = SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG);
			if (picker == DateTimePickerType.DATE_AND_TIME) {
				df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT);
			} else if (picker == DateTimePickerType.TIME_ONLY) {
				df = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
			}
			df.setTimeZone(timeZone);
			result = df.format(getDate());
		}
		return result;
	}

	public Date getDate() {
		Date date = null;
		if (hasValue()) {
			Calendar clnd = Calendar.getInstance();
			clnd.setTimeZone(timeZone);
			// This set call doesn't touch MILLISECOND, so the result keeps the milliseconds of the
			// moment getDate is called.
			clnd.set(year, month, day, dropTime ? 0 : hour, dropTime ? 0 : minute, 0);
			date = clnd.getTime();
		}
		return date;
	}

	public boolean hasValue() {
		return hasValue;
	}

	public int getYear() {
		return hasValue() ? year : now.get(Calendar.YEAR);
	}

	/**
	 * Every setter marks hasValue, so after one setter the fields not yet set read as 0 rather
	 * than the current date.
	 */
	public void setYear(int year) {
		this.year = year;
		hasValue = true;
	}

	public int getMonth() {
		return hasValue() ? month : now.get(Calendar.MONTH);
	}

	public void setMonth(int month) {
		this.month = month;
		hasValue = true;
	}

	public int getDay() {
		return hasValue() ? day : now.get(Calendar.DAY_OF_MONTH);
	}

	public void setDay(int day) {
		this.day = day;
		hasValue = true;
	}

	/**
	 * dropTime applies here only when there is no value. Stored hours are returned as they are.
	 */
	public int getHour() {
		return hasValue() ? hour : dropTime ? 0 : now.get(Calendar.HOUR_OF_DAY);
	}

	public void setHour(int hour) {
		this.hour = hour;
		hasValue = true;
	}

	public int getMinute() {
		return hasValue() ? minute : dropTime ? 0 : now.get(Calendar.MINUTE);
	}

	public void setMinute(int minute) {
		this.minute = minute;
		hasValue = true;
	}	
}
