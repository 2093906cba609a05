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
	
	/**
	 * Absent keys keep the Phone defaults. A JSON null in id or in any of the flags makes getInt
	 * or getBoolean throw JSONException.
	 */
	public static Phone phoneFromJson(JSONObject alert) throws JSONException {
		Phone phone = new Phone();
		if (alert.has("id")) {
			phone.setId(alert.getInt("id"));
		}
		if (alert.has("phone")) {
			phone.setPhone(alert.getString("phone"));
		}
		if (alert.has("is_confirmed")) {
			phone.setIsConfirmed(alert.getBoolean("is_confirmed"));
		}
		if (alert.has("is_primary")) {
			phone.setIsPrimary(alert.getBoolean("is_primary"));
		}
		if (alert.has("is_primary_paid")) {
			phone.setPrimaryPaid(alert.getBoolean("is_primary_paid"));
		}		
		return phone;
	};

}
