/*
 * Submits a phone number to the create URL and turns the reply into a PhoneResponse. beforeRun
 * puts the number into a fresh mCommandParams, and handleJSON maps the reply's success flag to an
 * "ok" or "unknown" status with no phone list.
 */
package ru.prirelix.api.phone;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.PhoneResponse;

public class PhoneCreateCommand extends APICommand<PhoneResponse> {

	
	public String getPhone() {
		return mPhone;
	}
	public void setPhone(String phone) {
		this.mPhone = phone;
	}
	private String mPhone;
	
	public PhoneCreateCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;
		
		mCommandUrl = "/auth/phone/create";
	}

	@Override
	protected void beforeRun() throws JSONException {
		// An empty phone leaves mCommandParams as it was, so no new parameter object is made.
		if (mPhone.length() != 0) {
            mCommandParams = new JSONObject();
            mCommandParams.put("phone", mPhone);
		}		
	}

	@Override
	protected PhoneResponse handleJSON(JSONObject json) throws JSONException {

		PhoneResponse resp;
        // getBoolean throws JSONException when "success" is missing or not a boolean.
        if (json.getBoolean("success")) {
        	resp = new PhoneResponse("ok", "", null);
        } else {
        	resp = new PhoneResponse("unknown", getErrorMessage(R.string.crash_dialog_title), null); 
        }
		
		return resp;
	}

	
}
