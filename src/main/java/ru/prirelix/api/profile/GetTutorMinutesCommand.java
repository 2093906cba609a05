/*
 * Requests tutor minutes with empty parameters, logs the raw result and lets TutorMinutesResponse
 * parse it.
 */
package ru.prirelix.api.profile;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.TutorMinutesResponse;

public class GetTutorMinutesCommand extends APICommand<TutorMinutesResponse> {


	public GetTutorMinutesCommand(Context act) {
		super(act);
		
		mCommandUrl = "/billing/minutes/get_tutor";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();			
	}

	@Override
	protected TutorMinutesResponse handleJSON(JSONObject json) throws JSONException {
		
		// Remains null when "success" is false, so callers must handle null.
		TutorMinutesResponse resp = null;		
         
        if (json.getBoolean("success")){
        	JSONObject response = json.getJSONObject("result");
        	// The whole result object is written at warning level under the TUTOR_MINUTES tag on
        	// each successful read.
        	Log.w("TUTOR_MINUTES", response.toString());
        	resp = new TutorMinutesResponse("ok", "");
        	resp.parseFromJson(response);
        	                
        }

		return resp;
	}

	
}
