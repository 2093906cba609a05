/*
 * Wraps the user's private settings from a server reply: parseFromJson maps the "config" object
 * onto PrivateSettings with Gson, matching snake_case keys to camelCase fields. getSettings
 * returns null before parsing, and also when the key is absent.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.PrivateSettings;

public class PrivateSettingsResponse extends Response {
		
	private PrivateSettings settings;
		
	public PrivateSettingsResponse() {
		this("ok", "No_error");
	}
	
	public PrivateSettingsResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException {
		if (json.has("config")) {
			// A new Gson instance is built on each call.
			Gson GSON = new GsonBuilder().setFieldNamingPolicy(
					FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			this.settings = GSON.fromJson(json.getJSONObject("config").toString(),
					PrivateSettings.class);
		}
	}
	
	public PrivateSettings getSettings() {
		return settings;
	}
		
}
