/*
 * Wraps the next alarm from a server reply: parseFromJson looks for an "alarm" object and maps it
 * onto AlarmNext with Gson. getAlarmNext returns null until parseFromJson runs, and also when the
 * reply has no "alarm" key.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.AlarmNext;

public class AlarmNextResponse extends Response implements Serializable {
	
	private AlarmNext alarmNext;
	
	
	public AlarmNextResponse() {
		this("ok", "No_error");
	}
	
	public AlarmNextResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException {
		if (json.has("alarm")) {
			// A new Gson is built on each call, and its naming policy matches snake_case keys to
			// camelCase fields; for example, a key is_active fills a field named isActive.
			Gson GSON = new GsonBuilder().setFieldNamingPolicy(
					FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			this.alarmNext = GSON.fromJson(json.getJSONObject("alarm").toString(),
					AlarmNext.class);
		}
	}
	
	public AlarmNext getAlarmNext() {
		return alarmNext;
	}
	
}
