/*
 * Sends only the profile settings that were given values to the update URL. Each setter takes a
 * nullable value, and beforeRun adds a key only for non-null ones, so unset settings are not sent.
 * The reply's success flag is mapped to a plain Response.
 */
package ru.prirelix.api.profile;

import android.annotation.SuppressLint;
import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.AlarmPersonType;

public class ProfileUpdateSimpleCommand extends APICommand<Response> {

	
	@SuppressLint("SimpleDateFormat")
	public ProfileUpdateSimpleCommand(Activity activity) {
		super(activity);
		
		mCommandUrl = "/auth/profile/update";
	}

	@Override
	protected void beforeRun() throws JSONException {

        mCommandParams = new JSONObject();
        // The alarm person type goes under "prirelix" as its code, the same key
        // ProfileUpdateCommand fills with a name.
        if(alarmPersonType != null)  {      
        	mCommandParams.put("prirelix", alarmPersonType.getCode());
        }        
       
         // Boolean wrappers give three states: null leaves the setting out, true or false sends
         // it.
         if(subscriptionEmail != null)
        	mCommandParams.put("is_subscription", subscriptionEmail);
        
        if(subscriptionSms != null)
        	mCommandParams.put("is_sms_me", subscriptionSms);
        
        if(safetyAlarmIgnore != null)
        	mCommandParams.put("is_safety_alarm_ignore", safetyAlarmIgnore);
		
        
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		Response resp;
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	// A false "success" gives the "unknown" response with the message from
        	// getErrorMessage.
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	/**
	 * Null clears the choice, so the email subscription flag is left out of the next run.
	 */
	public void setSubscriptionEmail(Boolean subscriptionEmail) {
		this.subscriptionEmail = subscriptionEmail;
	}
	private Boolean subscriptionEmail;

	/**
	 * Null leaves "is_sms_me" out of the request.
	 */
	public void setSubscriptionSms(Boolean subscriptionSms){
		this.subscriptionSms = subscriptionSms;
	}
	private Boolean subscriptionSms;
	
	/**
	 * The type's code is read only at run time, so a later call replaces an earlier one.
	 */
	public void setAlarmPersonType(AlarmPersonType alarmPersonType) {
		this.alarmPersonType = alarmPersonType;
	}
	private AlarmPersonType alarmPersonType;
	
	/**
	 * Null leaves "is_safety_alarm_ignore" out; true or false sends it as given.
	 */
	public void setSafetyAlarmIgnore(Boolean safetyAlarmIgnore) {
		this.safetyAlarmIgnore = safetyAlarmIgnore;
	}
	private Boolean safetyAlarmIgnore;
}
