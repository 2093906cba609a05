/*
 * Reads the signed-in user's profile with empty parameters and wraps the parsed Profile in a
 * ProfileResponse, or an "unknown" response with a null profile.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.response.ProfileResponse;

public class ProfileReadCommand extends APICommand<ProfileResponse> {

	
	public ProfileReadCommand(Context act) {
		super(act);
		
		networkExceptionIsEnabled = false;
		
		mCommandUrl = "/auth/profile/read";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();		
	}

	@Override
	protected ProfileResponse handleJSON(JSONObject json) throws JSONException {
		
		// The default ProfileResponse is always replaced in both branches below; a missing
		// "success" throws before either.
		ProfileResponse resp = new ProfileResponse();
        if (json.getBoolean("success")) {
        	JSONObject response = json.getJSONObject("result");
        	
        	// The profile is parsed from the "result" object, which must be present when "success"
        	// is true.
        	Profile profile = ProfileResponse.parseProfileFromJson(response);
        	
        	resp = new ProfileResponse("ok", "", profile); 
        	        
        } else {
        	resp = new ProfileResponse("unknown", getErrorMessage(R.string.crash_dialog_title), null);
        }
		
		return resp;
	}

	
}
