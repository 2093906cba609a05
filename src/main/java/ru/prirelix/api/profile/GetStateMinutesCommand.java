/*
 * Requests the minutes state with empty parameters and lets StateMinutesResponse read the "result"
 * object.
 */
package ru.prirelix.api.profile;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.StateMinutesResponse;

public class GetStateMinutesCommand extends APICommand<StateMinutesResponse> {
	

	public GetStateMinutesCommand(Activity act) {
		super(act);
		
		mCommandUrl = "/billing/minutes/get_state";	

	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
	}

	@Override
	protected StateMinutesResponse handleJSON(JSONObject json) throws JSONException {
		// A false "success" returns null, not a response marked as failed; callers must check for
		// null.
		StateMinutesResponse resp=null;
		
		if (json.getBoolean("success")){				
			JSONObject response = json.getJSONObject("result");
			resp = new StateMinutesResponse("ok", "");
			resp.parseFromJson(response);  
		} 
		
		return resp;
	}

}
