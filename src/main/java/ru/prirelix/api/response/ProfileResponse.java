/*
 * Turns a profile reply into a Profile. parseProfileFromJson reads the required fields, converts
 * the birthday text into a Date, maps the prirelix text to its index in Profile.budists, and adds
 * each entry of langs. An instance holds a Profile and a nested errors map, which starts empty and
 * can be replaced through setErrors.
 */
package ru.prirelix.api.response;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Lang;
import ru.prirelix.api.domain.Profile;

public class ProfileResponse extends Response {
	private Profile profile;
	private Map<String, Map<String, String>> errors;
		
	public Profile getProfile() {
		return profile;
	}

	public ProfileResponse() {
		this("ok", "No_error", null);
	}
	
	public ProfileResponse(String _code, String _errorMessage, Profile profile) {
		super(_code, _errorMessage);
		this.profile = profile;
		errors = new HashMap<String, Map<String,String>>();
	}
	
	public void setErrors(Map<String, Map<String, String>> errors) {
		this.errors = errors;
	}
	
	public static Profile parseProfileFromJson(JSONObject json) throws JSONException {
		if(json.has("profile")){
			json = json.getJSONObject("profile");
		}
		// Accepts either a wrapper holding a "profile" object or the profile object itself. The
		// keys id through prirelix and is_safety_alarm_ignore are required, and a missing one throws
		// JSONException.
		int id = json.getInt("id");
		String name = json.getString("name");
		String email = json.getString("email");
		String phone = json.getString("phone");
		int sex = json.getInt("sex");
		String date = json.getString("birthday");
		String prirelix = json.getString("prirelix");
		boolean isSubscribed = json.getBoolean("is_subscription");
        // is_sms_me may arrive as a number or as a boolean: 1 means true and any other number
        // means false. If it is not a number, the boolean form is tried. If neither fits,
        // including when the key is missing, the value stays false.
        boolean smsSubscription = false;
        try {
            int isSmsMe = json.getInt("is_sms_me");
            if (isSmsMe == 1) {
                smsSubscription = true;
            } else {
                smsSubscription = false;
            }
        } catch (JSONException e) {
            try {
                smsSubscription = json.getBoolean("is_sms_me");
            } catch (JSONException e1) {
            }
        }
		boolean isSafetyAlarmIgnore =  json.getBoolean("is_safety_alarm_ignore");
		// birthday is expected as year-month-day, for example 1990-05-31. With fewer than three
		// parts the Date keeps the current date. In every case the time of day stays the current
		// one.
		String[] dateParts = date.split("-");
		Date birthDate = new Date();
		if(dateParts.length >= 3){
			// start from the 1st so that changing year and month cannot roll the day over
			birthDate.setDate(1);
			// Date counts years from 1900 and months from 0, so "1990" becomes 90 and "05" becomes
			// 4. A part that is not numeric throws NumberFormatException.
			birthDate.setYear(Integer.valueOf(dateParts[0]) - 1900);
			birthDate.setMonth(Integer.valueOf(dateParts[1]) - 1);
			birthDate.setDate(Integer.valueOf(dateParts[2]));
		}
		// -1 marks a prirelix value that is not found in Profile.budists. The match is exact and
		// case-sensitive.
		int prirelixID = -1;
		for (int i = 0; i < Profile.budists.length; i++) {
			if (prirelix.equals(Profile.budists[i])) {
				prirelixID = i;
				break;
			}
		}
		Profile profile = new Profile(id, name, email, sex, phone, birthDate, prirelixID);
		profile.setSubscribed(isSubscribed);
		profile.setSmsSubscription(smsSubscription);
		profile.setSafetyAlarmIgnore(isSafetyAlarmIgnore);
		
		// langs is optional, but each entry must have both alias and title, or JSONException is
		// thrown.
		if(json.has("langs")){
			JSONArray langsArray = json.getJSONArray("langs");
			for(int i = 0; i < langsArray.length(); i++){
				JSONObject langObject = langsArray.getJSONObject(i);
				String alias = langObject.getString("alias");
				String title = langObject.getString("title");
				Lang lang = new Lang(alias, title);
				profile.getLangs().add(lang);
			}				
		}
		return profile;
	}
	
}
