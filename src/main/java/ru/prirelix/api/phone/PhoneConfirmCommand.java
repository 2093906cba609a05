/*
 * Adds a confirmation code to the phone request built by PhoneCreateCommand and sends it to the
 * confirm URL, reusing the parent's success handling.
 */
package ru.prirelix.api.phone;

import android.app.Activity;

import org.json.JSONException;

public class PhoneConfirmCommand extends PhoneCreateCommand {

	public PhoneConfirmCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;		
		
		mCommandUrl = "/auth/phone/confirm";
	}

	public String getCode() {
		return mCode;
	}
	public void setCode(String code) {
		this.mCode = code;
	}
	private String mCode;
	
	@Override
	protected void beforeRun() throws JSONException {
		super.beforeRun();
		
		// Both the phone and the code must be set before running, or their length checks throw;
		// the code is added only when the parent built mCommandParams, that is, when the phone is
		// non-empty.
		if (mCode.length() != 0) {
	        if (mCommandParams != null) {
	        	mCommandParams.put("code", mCode);
	        }
		}
			
	}
	
}
