/*
 * Sends one boolean to the minutes state endpoint and turns the server's success flag into a plain
 * Response. The flag starts false, so if SetIsActive is never called the request sends is_active
 * as false.
 */
package ru.prirelix.api.profile;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class SetStateMinutesCommand extends APICommand<Response> {
	private boolean isActive = false;	
	
	public SetStateMinutesCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/billing/minutes/set_state";
	}
	
	public void SetIsActive (boolean _isActive){
		isActive = _isActive;
	}
	
	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();        
        mCommandParams.put("is_active", isActive);     
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	// Starts out as a success and is marked failed only when the server reports success as
    	// false; getBoolean throws if the flag is absent.
    	Response resp = new Response("ok", "");

        boolean success = json.getBoolean("success");
        if (!success) {
        	resp.setSuccess(false);
        }

        return resp;
    }
}
