/*
 * Sends an action on a record to the records request endpoint, with the record id, an action
 * string and a UTC offset string. On failure the result is a default Response; on success it is an
 * ("ok", "No_error") one.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RecordRequestCommand  extends APICommand<Response>{
	private int _id = 0;
	private String action = "";
	private String _utc_offset = "";
	
	public RecordRequestCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/request";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // id starts at 0 and both strings start empty, so even a command that was never configured
        // sends all three keys.
        mCommandParams.put("id", _id);
        mCommandParams.put("action", this.action);
        mCommandParams.put("utc_offset", _utc_offset);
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
    
    public void setAction(String action)
    {
    	this.action = action;
    }
}
