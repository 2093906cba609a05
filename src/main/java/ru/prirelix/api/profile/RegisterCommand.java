/*
 * Registers a new account by sending every field of the set profile to the register URL with API
 * version 2.1. beforeRun resolves the prirelix index to its name and formats the birthdate as
 * yyyy-MM-dd through a formatter shared by all instances. On success the "result" object is parsed
 * into a Profile that comes back inside a ProfileResponse. setProfile must be called before
 * running.
 */
package ru.prirelix.api.profile;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.response.ProfileResponse;

public class RegisterCommand extends APICommand<ProfileResponse> {

	
	public Profile getProfile() {
		return mProfile;
	}
	public void setProfile(Profile profile) {
		this.mProfile = profile;
	}
	private Profile mProfile;
	
	/**
	 * Static and made lazily by the first constructor, then shared by every instance; a birthdate
	 * of 17 May 1990 is sent as "1990-05-17".
	 */
	private static SimpleDateFormat mProfileSdf; 

	@SuppressLint("SimpleDateFormat")
	public RegisterCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;
		
		mCommandUrl = "/auth/profile/register";
		// Only this command sets the API version to "2.1".
		mApiVersion = "2.1";
		
		if (mProfileSdf == null){			
			mProfileSdf = new SimpleDateFormat("yyyy-MM-dd");;
		}
	}

	@Override
	protected void beforeRun() throws JSONException {

        String prirelix;
        try {
        	// An out-of-range prirelix index falls back to the first name, as in
        	// ProfileUpdateCommand.
        	prirelix = Profile.budists[mProfile.getPrirelix()];        	
        } catch(ArrayIndexOutOfBoundsException e) {
        	prirelix = Profile.budists[0];
        } 
		
        // Every field is sent unconditionally; the profile and its birthdate must be non-null,
        // since format rejects a null date.
        mCommandParams = new JSONObject();
        mCommandParams.put("name", mProfile.getName());
        mCommandParams.put("email", mProfile.getEmail());
        mCommandParams.put("sex", mProfile.getSex());
        mCommandParams.put("birthday", mProfileSdf.format(mProfile.getBirthdate()));
        mCommandParams.put("password", mProfile.getPassword());
        mCommandParams.put("is_subscription", mProfile.isSubscribed());
        mCommandParams.put("is_safety_alarm_ignore", mProfile.isSafetyAlarmIgnore());
        mCommandParams.put("prirelix", prirelix);
		
	}

	@Override
	protected ProfileResponse handleJSON(JSONObject json) throws JSONException {
		
		ProfileResponse resp;

        // A missing or non-boolean "success" throws JSONException rather than reaching the
        // "unknown" branch.
        if (json.getBoolean("success")) {
        	
        	JSONObject response = json.getJSONObject("result");
        	
        	// The registered profile is read from the "result" object of the reply.
        	Profile profile = ProfileResponse.parseProfileFromJson(response);
        	
        	resp = new ProfileResponse("ok", "", profile); 
        	        
        } else {
        	resp = new ProfileResponse("unknown", getErrorMessage(R.string.crash_dialog_title), null);
        }
		return resp;
	}
	
	
}
