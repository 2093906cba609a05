/*
 * Sends a record id to the abuse-reject minutes endpoint. It returns a default Response on failure
 * and an ("ok", "No_error") Response on success.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class AbuseRejectCommand extends APICommand<Response>{
	private int _id = 0;
	
	public AbuseRejectCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/billing/minutes/abuse_reject";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("record_id", _id);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	// This default object is returned as is when success is false; it is replaced only when
    	// the flag is true.
    	Response rr = new Response();                    	

        boolean success = json.getBoolean("success");
        if (success){
        	rr = new Response("ok", "No_error");
        }

        return rr;
    }
    
    public void setId (int id){
        _id = id;
    }	
}
