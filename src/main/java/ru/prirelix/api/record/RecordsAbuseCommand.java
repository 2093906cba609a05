/*
 * Files a complaint about a record by sending its id, a UTC offset and a reason to the records
 * complaint endpoint. The three setters fill private fields that beforeRun copies into the
 * parameters, so they must be called before the command runs.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RecordsAbuseCommand extends APICommand<Response>{
	private int _id = 0;
	/**
	 * Both strings start empty, so unset values are sent as empty strings rather than left out.
	 */
	private String _utc_offset = "";
	private String _reason = "";
	
	public RecordsAbuseCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/complaint";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("id", _id);
        mCommandParams.put("utc_offset", _utc_offset);
        mCommandParams.put("reason", _reason);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	// Failure keeps this default Response; success swaps in an ("ok", "No_error") one.
    	Response rr = new Response();                    	

        boolean success = json.getBoolean("success");
        if (success) {
        	rr = new Response("ok", "No_error");
        }

        return rr;
    }

    public void setUtcOffset(String _utc_offset) {
        this._utc_offset = _utc_offset;
    }
    
    public void setId (int id){
        _id = id;
    }
    
    public void setReason(String reason) {
    	this._reason = reason;
    }
}
