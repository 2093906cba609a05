package ru.prirelix.api.alarm;

/**
 * State of an alarm call, bound by Gson: is_called tells that the alarm was already answered.
 */
public class AlarmCallInfo {

	private boolean isCalled;

	public boolean isCalled() {
		return isCalled;
	}
}
