package ru.prirelix.api.domain;

import java.io.Serializable;

/**
 * Places of a user in the day, week and month tops. 0 means not ranked.
 */
public class TopPosition implements Serializable {
	private int day;
	private int week;
	private int month;

	public int getDay() {
		return day;
	}

	public int getWeek() {
		return week;
	}

	public int getMonth() {
		return month;
	}
}
