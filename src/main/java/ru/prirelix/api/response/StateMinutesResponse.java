/*
 * Reads an activity flag and a debtor state string from server JSON.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class StateMinutesResponse extends Response {
	private boolean is_active = false;
	private String debtor_state = "";
	
	public StateMinutesResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}
	
	
	public void parseFromJson(JSONObject json) throws JSONException {
		// Each key is optional; missing keys keep the defaults false and empty string, while a
		// present null under is_active throws JSONException.
		if (json.has("is_active"))
		{
			is_active = json.getBoolean("is_active");
		}
		if (json.has("debtor_state"))
		{
			debtor_state = json.getString("debtor_state");
		}
	}
	
	public boolean isActive()
	{
		return is_active; 
	}
	

	

}
