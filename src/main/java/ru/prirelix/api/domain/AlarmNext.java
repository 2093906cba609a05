/*
 * A serializable record of an upcoming alarm: its id, a datetime string, a diff, a subscription
 * flag and a sleepyheads count. getDate passes the string to DateHelper.parse.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;
import java.util.Date;

import ru.prirelix.util.DateHelper;
import ru.prirelix.util.StringUtils;

public class AlarmNext implements Serializable {
	private int id;
	private String datetime;
	private int diff;
	private boolean isSubscribed;
	private int sleepyheads;
	
	public boolean notEmpty() {
		// Counts as present only when id is positive and datetime is non-empty, so a default
		// instance with id 0 counts as empty.
		return (id>0 && StringUtils.isNotEmpty(datetime));
	}
	
	public Date getDate() {
		return DateHelper.parse(getDatetime());
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public int getDiff() {
		return diff;
	}

	public void setDiff(int diff) {
		this.diff = diff;
	}

	public boolean isSubscribed() {
		return isSubscribed;
	}

	public void setSubscribed(boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
	}

	public int getSleepyheads() {
		return sleepyheads;
	}

	public void setSleepyheads(int sleepyheads) {
		this.sleepyheads = sleepyheads;
	}
}
