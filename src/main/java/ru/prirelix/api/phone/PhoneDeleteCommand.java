/*
 * Sends a phone id to the delete URL and maps the reply's success flag to a plain Response.
 * PhoneMakePrimaryCommand reuses this class's id parameter and reply handling.
 */
package ru.prirelix.api.phone;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class PhoneDeleteCommand extends APICommand<Response> {	
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		this.mId = id;
	}
	private int mId;
	
	public PhoneDeleteCommand(Activity activity) {
		super(activity);
		
		networkExceptionIsEnabled = false;		
		
		mCommandUrl = "/auth/phone/delete";		
	}

	@Override
	protected void beforeRun() throws JSONException {		
        // A new object is built on each run, so only the current id is sent; an unset id goes out
        // as 0.
        mCommandParams = new JSONObject();
        mCommandParams.put("id", mId);
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		
		Response resp;
        // A missing or non-boolean "success" throws JSONException instead of giving the "unknown"
        // response.
        if (json.getBoolean("success")) {
        	resp = new Response("ok", ""); 
        	        
        } else {
        	resp = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
		
		return resp;
	}

	
}
