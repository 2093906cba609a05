package ru.prirelix.api.response;

/**
 * Reply to an alarm create or update: the alarm id and its alert period, when the server sends
 * them.
 */
public class AlarmEditResponse extends Response {

	private int id;
	private int alertPeriod;

	public AlarmEditResponse() {
		super("ok", "No_error");
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setAlertPeriod(int alertPeriod) {
		this.alertPeriod = alertPeriod;
	}
}
