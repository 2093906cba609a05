/*
 * Carries an AlarmCallInfo parsed by Gson, starting with status ok and No_error until a command
 * marks it failed.
 */
package ru.prirelix.api.alarm;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.response.Response;

public class AlarmCallInfoResponse extends Response {

	private AlarmCallInfo callInfo;
	
	public AlarmCallInfoResponse() {
		super("ok", "No_error");
	}
	
	public static AlarmCallInfo callInfoFromJson(JSONObject obj) throws JSONException {
		 // Snake-case JSON keys map to camelCase fields, so some_value fills someValue. The object
		 // is turned back into a string for Gson, and each call builds a new Gson.
		 Gson GSON = new GsonBuilder()
		 	.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
		 	.create();
		 return GSON.fromJson(obj.toString(), AlarmCallInfo.class);
	}

	public AlarmCallInfo getCallInfo() {
		return callInfo;
	}

	public void setCallInfo(AlarmCallInfo callInfo) {
		this.callInfo = callInfo;
	}

}
