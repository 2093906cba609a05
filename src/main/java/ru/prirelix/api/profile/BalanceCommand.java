/*
 * Requests the minutes balance with empty parameters and lets BalanceResponse read the "result"
 * object.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.BalanceResponse;

public class BalanceCommand extends APICommand<BalanceResponse> {


	public BalanceCommand(Context act) {
		super(act);
		
		mCommandUrl = "/billing/minutes/balance";		
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();			
	}

	@Override
	protected BalanceResponse handleJSON(JSONObject json) throws JSONException {
		
		BalanceResponse resp;		
        // The response starts as "ok"; on failure only setSuccess(false) is called, so no error
        // message is attached.
        resp = new BalanceResponse("ok", "");
        		
        if (json.getBoolean("success")) {
        	// On success the "result" object is passed whole to parseFromJson; a missing "result"
        	// throws JSONException.
        	JSONObject response = json.getJSONObject("result");	 
        	resp.parseFromJson(response); 
        	                
        } else {
        	resp.setSuccess(false); 
        }
		
		return resp;
	}

	
}
