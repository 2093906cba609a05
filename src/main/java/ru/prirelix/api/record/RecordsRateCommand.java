/*
 * Votes on a record by sending its id, a type string, a UTC offset and, when it is positive, a
 * vote value to the records vote endpoint. Success maps to an ("ok", "No_error") Response and
 * failure to a default one.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RecordsRateCommand extends APICommand<Response>{
	private int _id = 0;
	private int _vote = 0;
	private String _type = "";
	private String _utc_offset = "";
	
	public RecordsRateCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/vote";
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("id", _id);
        // A vote of 0, which is the default, or any negative value is left out of the request; for
        // example, setVote(-1) sends no vote key, while setVote(3) sends vote 3.
        if (_vote > 0) {
        	mCommandParams.put("vote", _vote);
        }
        mCommandParams.put("type", _type);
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

    public void setUtcOffset(String _utc_offset) {
        this._utc_offset = _utc_offset;
    }

    public void setVote(int vote) {
    	_vote = vote;
    }

    public void setType(String type) {
    	_type = type;
    }
}
