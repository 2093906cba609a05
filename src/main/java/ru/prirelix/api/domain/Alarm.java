/*
 * Models an alarm as a time string plus either a single date or a set of two-letter weekday codes,
 * and works out its next firing moment. The time and date strings are parsed lazily into cached
 * Calendars. setTime and setDate clear those caches, so the next read parses again. getRepeatDays
 * and setRepeatDays convert the codes to and from seven flags ordered Monday to Sunday, which the
 * day-pattern checks read.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.prirelix.util.LogUtils;

public class Alarm implements Serializable {
	
	public static final String YYYY_MM_DD = "yyyy-MM-dd";
	public static final String YYYY_MM_DD_HH_MM = "yyyy-MM-dd HH:mm";
	private int _id;
	private String _time; //string (time)
	private String _date; //string (date)
	private int _safety_alarm;
	private Set<String> _frequency; //множество string
	private Boolean _is_active;

	private Calendar timeCalendar;
	private boolean timeParsed = false;
	
	private boolean dateParsed = false;
	private Calendar dateCalendar;
	private Date dateValue;

	
	/**
	 * Two alarms are equal when their ids match. They are also equal when time, date, safety alarm
	 * and frequency all match, where a null on either side counts as a match for time, date and
	 * frequency.
	 */
	@Override
	public boolean equals(Object o) {
		boolean ret=false;
		if((o!=null) && (o instanceof Alarm)) {
			
			if(this==o) {
				ret=true;
			} else {
				Alarm ee=(Alarm)o;
				if(this._id==ee.getId()) {
					ret=true;
				} else if(
					(_time==null || ee.getTime()==null || _time.equals(ee.getTime())) &&
					(_date==null || ee.getDate()==null || _date.equals(ee.getDate())) &&
					_safety_alarm == ee.getSafetyAlarm() &&
					(_frequency==null || ee.getFrequency()==null || _frequency.equals(ee.getFrequency()))
				) {
					ret=true;
				}
			}
		}
		
		return ret;
	}
	
	public long getNextAlarmTime() {
		// Stays -1 when the date and time fail to parse, or when no listed weekday falls within
		// the scanned days.
		long ret=-1;
		
		if(_date!=null) {
			SimpleDateFormat dFormat=new SimpleDateFormat(YYYY_MM_DD_HH_MM);
			try {
				// A one-off alarm joins date and time into one yyyy-MM-dd HH:mm string and parses
				// it in the default time zone.
				Date d=dFormat.parse(getDate()+" "+getTime());
				ret=d.getTime();
			} catch(Exception e) {
				
			}
		} else {
			Calendar now=Calendar.getInstance();
			
			Calendar nearestCalendar=null;
			
			Calendar appointedCalendar=Calendar.getInstance();
			appointedCalendar.set(Calendar.HOUR_OF_DAY, getHours());
			appointedCalendar.set(Calendar.MINUTE, getMinutes());
			appointedCalendar.set(Calendar.SECOND, 0);
			appointedCalendar.set(Calendar.MILLISECOND, 0);
			// Eight days are scanned so that the same weekday one week ahead is reached. Example:
			// with only "mo" set, a time of 07:00 and now Monday 08:00, today's slot has already
			// passed, so day 7 (next Monday) is chosen.
			for(int day=0; day<8; day++) {
				int dayoffweek=appointedCalendar.get(Calendar.DAY_OF_WEEK);
				if(appointedCalendar.after(now) && getFrequencyCalendarDays().contains(dayoffweek)) {
					if(nearestCalendar==null || appointedCalendar.before(nearestCalendar)) {
						nearestCalendar=(Calendar)appointedCalendar.clone();
					}
				}
				appointedCalendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			if(nearestCalendar!=null) {
				ret=nearestCalendar.getTimeInMillis();
			}

		}
		return ret;
	}

	private List<Integer> getFrequencyCalendarDays() {
		List<Integer> r=new ArrayList<Integer>();
		
		// Each code's index equals its Calendar.DAY_OF_WEEK value, with su at 1 and sa at 7, so
		// "-" only fills index 0.
		String[] wd = {
				"-",
				"su",
				"mo",
				"tu",
				"we",
				"th",
				"fr",
				"sa",
			};
		
		List<String> dows=new ArrayList<String>(Arrays.asList(wd));
		// A null frequency acts as an empty set, and unrecognised codes are skipped.
		for(String s : getFrequency()!=null ? getFrequency() : new HashSet<String>()) {
			int j=dows.indexOf(s);
			if(j!=-1) {
				r.add(j);
			}
		}

		
		return r;
	}

	public boolean isNew() {
		return _id == 0 ? true : false;
	}

	public boolean isRepeatable() {
		return getDate() == null;
	}

	public void setDateToTomorrow() {
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD);
		Calendar calendar = java.util.Calendar.getInstance();
		// Moves the calendar one day ahead. Only the date part is stored.
		calendar.add(Calendar.DAY_OF_WEEK, 1);
		setDate(df.format(calendar.getTime()));
	}

	public void setDateTo(int year, int month, int day) {
		SimpleDateFormat df = new SimpleDateFormat(YYYY_MM_DD);
		Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		// month is zero-based, as Calendar.MONTH expects, so 0 means January.
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		setDate(df.format(calendar.getTime()));
	}
	
	private void parseTime() {
		if(!timeParsed) {
			// YYYY_MM_DD_HH_MM also needs a date, so a fixed date is put in front of the bare
			// time to let it parse.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM);
			try {
				// timeCalendar is created before parsing, so when parsing fails it keeps the
				// current time and getHours reads that. timeParsed is set either way, so a bad
				// time is not parsed again until setTime is called.
				timeCalendar = Calendar.getInstance();
				timeCalendar.setTime(simpleDateFormat.parse("2012-01-01 " + getTime()));
			} catch (ParseException e) {
				LogUtils.d(Alarm.class.getName(), e);
			}
			timeParsed=true;
		}
	}
	
	public Date getDateValue() {
        parseDate();
		// Null when no date is set or the date failed to parse.
		return dateCalendar!=null?dateCalendar.getTime():null;
	}
	
	private void parseDate() {
		if(getDate()!=null) {
			if(!dateParsed) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(YYYY_MM_DD);
				try {
					dateValue=simpleDateFormat.parse(getDate());
					dateCalendar = Calendar.getInstance();
					dateCalendar.setTime(dateValue);
				} catch (ParseException e) {
				}
				// Marked as parsed even on failure, which leaves dateCalendar null until setDate
				// resets the flag.
				dateParsed=true;
			}
		}
	}
	
	public boolean hasRepeatableDays() {
		boolean ret=false;
		for(Boolean b : getRepeatDays()) {
			if(b) {
				ret=b;
				break;
			}
		}
		return ret;
	}
	
	public boolean isOnlyWorkingDays() {
		boolean ret=false;
		List<Boolean> days=getRepeatDays();
		// True only for exactly Monday to Friday. Setting a weekend day or leaving out a weekday
		// gives false.
		ret = days.get(0) && days.get(1) && days.get(2) && days.get(3) && days.get(4) && !days.get(5) && !days.get(6);
		return ret;
	}
	
	public boolean isOnlyHolidayDays() {
		boolean ret=false;
		List<Boolean> days=getRepeatDays();
		// True only for exactly Saturday and Sunday.
		ret = !days.get(0) && !days.get(1) && !days.get(2) && !days.get(3) && !days.get(4) && days.get(5) && days.get(6);
		return ret;
	}
	
	public boolean isAllDays() {
		boolean ret=true;
		for(Boolean b : getRepeatDays()) {
			if(!b) {
				ret=false;
				break;
			}
		}
		return ret;
	}

	public List<Boolean> getRepeatDays() {
		List<Boolean> r=new ArrayList<Boolean>();
		Set<String> wds=getFrequency();
		// Index 0 is Monday and index 6 is Sunday, unlike the Sunday-first order of
		// getFrequencyCalendarDays.
		r.add(((wds!=null && wds.contains("mo"))?true:false));
		r.add(((wds!=null && wds.contains("tu"))?true:false));
		r.add(((wds!=null && wds.contains("we"))?true:false));
		r.add(((wds!=null && wds.contains("th"))?true:false));
		r.add(((wds!=null && wds.contains("fr"))?true:false));
		r.add(((wds!=null && wds.contains("sa"))?true:false));
		r.add(((wds!=null && wds.contains("su"))?true:false));
		return r;
	}
	
	public void setRepeatDays(List<Boolean> states) {
		// states must hold at least seven flags in getRepeatDays order. The previous frequency is
		// replaced, not merged.
		Set<String> n_wd=new HashSet<String>();
		if(states.get(0)) {
			n_wd.add("mo");
		}
		if(states.get(1)) {
			n_wd.add("tu");
		}
		if(states.get(2)) {
			n_wd.add("we");
		}
		if(states.get(3)) {
			n_wd.add("th");
		}
		if(states.get(4)) {
			n_wd.add("fr");
		}
		if(states.get(5)) {
			n_wd.add("sa");
		}
		if(states.get(6)) {
			n_wd.add("su");
		}
		
		setFrequency(n_wd);
	}
	
	public int getHours() {
		parseTime();
		return timeCalendar.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getMinutes() {
		parseTime();
		return timeCalendar.get(Calendar.MINUTE);
	}

	public int getId() {
		return _id;
	}

	public void setId(int value) {
		_id = value;
	}

	public String getTime() {
		return _time;
	}

	public void setTime(String _time) {
		timeParsed=false;
		this._time = _time;
	}

	public String getDate() {
		return _date;
	}

	public void setDate(String _date) {
		// Clearing dateCalendar here makes getDateValue parse the new string.
		dateParsed=false;
		dateCalendar=null;
		this._date = _date;
	}

	public int getSafetyAlarm() {
		return _safety_alarm;
	}

	public void setSafetyAlarm(int _safety_alarm) {
		this._safety_alarm = _safety_alarm;
	}

	public Set<String> getFrequency() {
		return _frequency;
	}

	public void setFrequency(Set<String> _frequency) {
		this._frequency = _frequency;
	}

	public Boolean getIsActive() {
		return _is_active;
	}

	public void setIsActive(Boolean _is_active) {
		this._is_active = _is_active;
	}

	@Override
	public String toString() {
		return "Alarm{" +
				"_id=" + _id +
				", _time='" + _time + '\'' +
				", _date='" + _date + '\'' +
				", _safety_alarm=" + _safety_alarm +
				", _frequency=" + _frequency +
				", _is_active=" + _is_active +
				'}';
	}
}
