/*
 * Reads the user from a free-minutes reply into a RecordPerson. parseFromJson creates the person
 * only when "user" is present and not null, copying id, name, avatar and sex where each exists;
 * otherwise getPerson returns null.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.RecordPerson;

public class FreeTalkMinutesResponse extends Response{
	private RecordPerson person = null;
	
	public FreeTalkMinutesResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException {
		// isNull is also true for a missing key, so an absent user leaves person null instead of
		// throwing.
		if (!json.isNull("user")) {
			JSONObject juser = json.getJSONObject("user");

			person = new RecordPerson();
			if (juser.has("id")) {
				person.setId(juser.getInt("id"));
			}
			if (juser.has("name")) {
				person.setName(juser.getString("name"));
			}			
			if (juser.has("avatar")) {
				person.setAvatar(juser.getString("avatar"));
			}
			if (juser.has("sex")) {
				person.setSex(juser.getInt("sex"));
			}

		}
	}

	public RecordPerson getPerson() {
		return this.person;
	}

}
