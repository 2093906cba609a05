/*
 * Reads three display flags and an optional user from server JSON into public fields and a
 * RecordPerson.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.RecordPerson;

public class TutorMinutesResponse extends Response {
	public boolean is_show_old = false, is_show_new = false,
			is_before_trial = false;
	private RecordPerson person;

	public TutorMinutesResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}


	public void parseFromJson(JSONObject json) throws JSONException {
		if (json.has("is_show_old")) {
			is_show_old = json.getBoolean("is_show_old");
		}
		if (json.has("is_show_new")) {
			is_show_new = json.getBoolean("is_show_new");
		}
		if (json.has("is_before_trial")) {
			is_before_trial = json.getBoolean("is_before_trial");
		}
		// A present user key must hold an object; a JSON null there throws JSONException. Without
		// the key, person stays null.
		if (json.has("user")) {
			JSONObject juser = json.getJSONObject("user");
			// A fresh person replaces any earlier one, with only id, name, avatar and sex copied,
			// each only when its key is present.
			person = new RecordPerson();
			if (juser.has("id"))
				person.setId(juser.getInt("id"));
			if (juser.has("name"))
				person.setName(juser.getString("name"));
			if (juser.has("avatar"))
				person.setAvatar(juser.getString("avatar"));
			if (juser.has("sex"))
				person.setSex(juser.getInt("sex"));
		}
	}

	public RecordPerson getPerson()
	{
		return person;
	}

	public boolean isShowOld()
	{
		return is_show_old;
	}

	public boolean isShowNew()
	{
		return is_show_new;
	}

	public boolean isBeforeTrial()
	{
		return is_before_trial;
	}
	
	
}
