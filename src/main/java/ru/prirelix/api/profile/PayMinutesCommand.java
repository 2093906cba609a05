/*
 * Asks the pay URL with an optional phone id and gives back an "ok" Response on success or a
 * default one otherwise.
 */
package ru.prirelix.api.profile;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class PayMinutesCommand extends APICommand<Response> {

	
	public PayMinutesCommand(Activity act) {
		super(act);
		
		mCommandUrl = "/billing/minutes/pay";

	}
	
	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // The phone id is sent only when positive, so the default 0 sends empty parameters.
        if(phoneId > 0)
        	mCommandParams.put("phone_id", phoneId);
	}
	
	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		
		Response resp;
        // The failure case uses the no-argument Response with no error message attached.
        resp = json.getBoolean("success") ? new Response("ok", "") : new Response(); 
		
		return resp;
	}

	private int phoneId;
	public void setPhoneId(int phoneId) {
		this.phoneId = phoneId;
	}
}
