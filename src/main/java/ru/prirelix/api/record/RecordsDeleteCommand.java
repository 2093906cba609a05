/*
 * Deletes a record by id through the records delete endpoint, whose URL ends in a trailing slash.
 * It returns a default Response on failure and an ("ok", "No_error") one on success.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RecordsDeleteCommand extends APICommand<Response>{
	/**
	 * Starts at 0, and 0 is sent as the id if setId is never called.
	 */
	private int _id = 0;
	
	public RecordsDeleteCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/delete/";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("id", _id);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response rr = new Response();                    	

        boolean success = json.getBoolean("success");
        if (success) {
        	rr = new Response("ok", "No_error");
        }

        return rr;
    }

    public void setId (int id){
        _id = id;
    }
}
