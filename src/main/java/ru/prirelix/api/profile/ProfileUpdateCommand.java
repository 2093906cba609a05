/*
 * Sends the profile's fields to the update URL, either all of them or only those that differ from
 * a reference profile set with setClone. beforeRun resolves the prirelix index to its name and
 * formats the birthdate as yyyy-MM-dd through a formatter shared by all instances. The reply's
 * success flag is mapped to a plain Response. setProfile must be called before running; setClone
 * is optional.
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
import ru.prirelix.api.response.Response;

public class ProfileUpdateCommand extends APICommand<Response> {
	
	public Profile getProfile() {
		return mProfile;
	}
	public void setProfile(Profile profile) {
		this.mProfile = profile;
	}
	private Profile mProfile;
	
	/**
	 * Static and made once by the first constructor, then reused by every instance; the pattern
	 * turns 17 May 1990 into "1990-05-17".
	 */
	private static SimpleDateFormat mProfileSdf; 

	@SuppressLint("SimpleDateFormat")
	public ProfileUpdateCommand(Activity activity) {
		super(activity);
		
		mCommandUrl = "/auth/profile/update";
		
		if (mProfileSdf == null){			
			mProfileSdf = new SimpleDateFormat("yyyy-MM-dd");;
		}
	}

	@Override
	protected void beforeRun() throws JSONException {

        mCommandParams = new JSONObject();
        String prirelix;
        try {
        	// The index picks a name from Profile.budists; an index outside the array, such as -1
        	// or its length, falls back to the first entry.
        	prirelix = Profile.budists[mProfile.getPrirelix()];        	
        } catch(ArrayIndexOutOfBoundsException e) {
        	prirelix = Profile.budists[0];
        } 
        
        // Without a reference profile every field is sent, including a null password, which put
        // drops.
        if (mClone == null) {
            mCommandParams.put("name", mProfile.getName());
            mCommandParams.put("email", mProfile.getEmail());
            mCommandParams.put("sex", mProfile.getSex());
            mCommandParams.put("birthday", mProfileSdf.format(mProfile.getBirthdate()));
            mCommandParams.put("password", mProfile.getPassword());
            mCommandParams.put("is_subscription", mProfile.isSubscribed());
            mCommandParams.put("is_safety_alarm_ignore", mProfile.isSafetyAlarmIgnore());
            mCommandParams.put("prirelix", prirelix);
        
        } else {
            // With a reference profile each field is sent only when it differs, so an edit to the
            // name alone sends just "name", plus a password if one is set; the reference's name,
            // email and birthdate must be non-null for these equals calls.
            if (!mClone.getName().equals(mProfile.getName())) {
            	mCommandParams.put("name", mProfile.getName());
            }
            
            if (!mClone.getEmail().equals(mProfile.getEmail())) {
            	mCommandParams.put("email", mProfile.getEmail());
            }
        	
            if (mClone.getSex() != mProfile.getSex()) {
            	mCommandParams.put("sex", mProfile.getSex());
            }
        	
        	if (!mClone.getBirthdate().equals(mProfile.getBirthdate())) {
        		mCommandParams.put("birthday", mProfileSdf.format(mProfile.getBirthdate()));
        	}
        	
        	// The password is not compared with the reference; any non-null password is sent.
        	if (mProfile.getPassword() != null) {
        		mCommandParams.put("password", mProfile.getPassword());
        	}
        	
        	if (mClone.isSubscribed() != mProfile.isSubscribed()) {
        		mCommandParams.put("is_subscription", mProfile.isSubscribed());
        	}
        	
        	if (mClone.isSafetyAlarmIgnore() != mProfile.isSafetyAlarmIgnore()) {
        		mCommandParams.put("is_safety_alarm_ignore", mProfile.isSafetyAlarmIgnore());
        	}
        	// The indexes are compared, but the resolved name is sent, so a change from one
        	// out-of-range index to another still sends the first entry.
        	if (mClone.getPrirelix() != mProfile.getPrirelix()) {            	
        		mCommandParams.put("prirelix", prirelix);
        	}
            
            
            
            
        }
        
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		Response resp;
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	/**
	 * The profile that beforeRun compares against; leaving it null makes the update send every
	 * field.
	 */
	public void setClone(Profile profile){
		mClone = profile;
	}
	private Profile mClone;
}
