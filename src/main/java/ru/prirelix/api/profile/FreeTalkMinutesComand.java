/*
 * Requests the free-talk minutes with empty parameters and lets FreeTalkMinutesResponse read the
 * "result" object.
 */
package ru.prirelix.api.profile;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.FreeTalkMinutesResponse;

public class FreeTalkMinutesComand extends APICommand<FreeTalkMinutesResponse> {

	public FreeTalkMinutesComand(Activity act) {
		super(act);
		
		mCommandUrl = "/billing/minutes/free_talk";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();			
	}

	@Override
	protected FreeTalkMinutesResponse handleJSON(JSONObject json) throws JSONException {
		
		// Stays null when "success" is false, so callers get null rather than a failed response.
		FreeTalkMinutesResponse resp = null;		
         
        if (json.getBoolean("success")){
        	// A successful reply without "result" throws JSONException.
        	JSONObject response = json.getJSONObject("result");
        	
    		resp = new FreeTalkMinutesResponse("ok", "");
        	resp.parseFromJson(response);  
        } 

		return resp;
	}

	
}
