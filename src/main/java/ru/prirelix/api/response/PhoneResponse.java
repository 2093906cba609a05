/*
 * Holds the phones from a server reply. phoneFromJson turns one JSON phone object into a Phone,
 * and callers pass the array they build to the constructor.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Phone;

public class PhoneResponse extends Response {
	
	private Phone[] mPhones;
	
	public PhoneResponse(String _mCode, String _mErrorMessage, Phone[] phones) {
		super(_mCode, _mErrorMessage);
		this.mPhones = phones;
	}
	
	public Phone[] getPhones() {
		return mPhones;
	}
	
	public static Phone phoneFromJson(JSONObject phoneJson) throws JSONException {
		Phone phone = new Phone();
		// Each key is copied only when present, and missing keys leave the Phone defaults. Values
		// are not checked for JSON null before being passed to getInt, getString or getBoolean.
		if (phoneJson.has("id")) {
			phone.setId(phoneJson.getInt("id"));
		}
		if (phoneJson.has("phone")) {
			phone.setPhone(phoneJson.getString("phone"));
		}
		if (phoneJson.has("is_confirmed")) {
			phone.setIsConfirmed(phoneJson.getBoolean("is_confirmed"));
		}
		if (phoneJson.has("is_primary")) {
			phone.setIsPrimary(phoneJson.getBoolean("is_primary"));
		}
		if (phoneJson.has("is_primary_paid")) {
			phone.setPrimaryPaid(phoneJson.getBoolean("is_primary_paid"));
		}		
		return phone;
	};

}
