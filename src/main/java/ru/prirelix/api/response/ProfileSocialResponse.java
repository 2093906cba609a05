/*
 * Wraps a social profile from a server reply: parseFromJson maps the "result" object onto
 * ProfileSocial with Gson, matching snake_case keys to camelCase fields. getProfileSocial returns
 * null until that happens, and also when the key is absent. If result exists but is not an object,
 * getJSONObject throws JSONException.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.ProfileSocial;

public class ProfileSocialResponse extends Response implements Serializable  {
	
	private ProfileSocial profileSocial;
	
	public ProfileSocialResponse() {
		this("ok", "No_error");
	}
	
	public ProfileSocialResponse(String _mCode, String _mErrorMessage) {
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException {
		if (json.has("result")) {
			Gson GSON = new GsonBuilder().setFieldNamingPolicy(
					FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
			this.profileSocial = GSON.fromJson(json.getJSONObject("result").toString(),
					ProfileSocial.class);
		}
	}
	
	public ProfileSocial getProfileSocial() {
		return profileSocial;
	}
	
}
