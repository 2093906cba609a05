/*
 * Files a payment abuse report for a record by sending the record id and a cause string to the
 * minutes abuse endpoint. Both setters should be called before beforeRun; cause starts null, and
 * in that case put removes the "cause" key.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class PaymentAbuseCommand extends APICommand<Response>{
	private int _id = 0;
	private String cause;
	
	public PaymentAbuseCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/billing/minutes/abuse";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("record_id", _id);
        mCommandParams.put("cause", this.cause);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	// Kept on failure; success swaps in an ("ok", "No_error") Response instead.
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

    public void setCause(String cause) {
    	this.cause = cause;
    }
}
