/*
 * Holds the alarms from a server reply and turns single JSON alarm objects into Alarm instances.
 * Callers parse each item with alarmFromJson and pass the finished array to the constructor; the
 * class itself never parses a whole reply.
 */
package ru.prirelix.api.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Alarm;

public class AlarmResponse extends Response {
	
	private Alarm[] _alarms;
	
	public AlarmResponse(String _code, String _errorMessage, Alarm[] alarms) {
		super(_code, _errorMessage);
		this._alarms = alarms;
	}
	
	public Alarm[] getAlarms() {
		return _alarms;
	}
	
	public List<Alarm> getAlarmsList() {
		// Returns a fresh, modifiable list on each call, so callers can change it without touching
		// the array; a null array gives an empty list.
		return (_alarms != null) ? new ArrayList<Alarm>(Arrays.asList(_alarms)) : new ArrayList<Alarm>();
	}
	
	public static Alarm alarmFromJson(JSONObject alert) throws JSONException {
		Alarm alarm = new Alarm();
		if (alert.has("id")) {
			alarm.setId(alert.getInt("id"));
		}
		// A key that is missing leaves that Alarm field at its default. date and frequency are
		// also skipped when their value is JSON null, while the other keys are checked only for
		// presence.
		if (alert.has("date") && !alert.isNull("date")) {
			alarm.setDate(alert.getString("date"));
		}
		if (alert.has("frequency") && !alert.isNull("frequency")) {
			Set<String> _val = new HashSet<String>();
			JSONArray arr = alert.getJSONArray("frequency");
			for (int i = 0; i < arr.length(); i++) {
				// Values go into a HashSet, so duplicate entries collapse into one and the order
				// from the array is not kept.
				_val.add(arr.getString(i));
			}
			alarm.setFrequency(_val);
		}
		if (alert.has("time")) {
			alarm.setTime(alert.getString("time"));
		}
		if (alert.has("safety_alarm")) {
			alarm.setSafetyAlarm(alert.getInt("safety_alarm"));
		}
		if (alert.has("is_active")) {
			alarm.setIsActive(alert.getBoolean("is_active"));
		}
		return alarm;
	};

}
