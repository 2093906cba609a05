/*
 * Sends a tutor string to the tutor-minutes endpoint and parses the returned result object into a
 * TutorMinutesResponse. mTutorial starts empty, so an unset tutorial still sends a "tutor" key
 * with an empty value rather than leaving it out.
 */
package ru.prirelix.api.profile;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.TutorMinutesResponse;

public class SetTutorMinutesComand extends APICommand<TutorMinutesResponse> {
	private String mTutorial = "";
	
	public SetTutorMinutesComand(Activity activity) {
		super(activity);
		mCommandUrl = "/billing/minutes/set_tutor";
	}
	
	public String getTutorial (){
		return mTutorial;
	}
	
	public void setTutorial (String _tutorial){
		mTutorial = _tutorial;
	}

	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();        
        mCommandParams.put("tutor", mTutorial);     
    }

	@Override
    protected TutorMinutesResponse handleJSON(JSONObject json) throws JSONException {
    	// Unlike most commands here, a failed call returns null rather than a response marked
    	// unsuccessful, so callers must check for null before using the result.
    	TutorMinutesResponse rr = null;

        boolean success = json.getBoolean("success");
        if (success) {
            JSONObject result = json.getJSONObject("result");
            Log.w("TUTOR_MINUTES", result.toString());
            rr = new TutorMinutesResponse("ok", "");
            rr.parseFromJson(result);
        } 

        return rr;
    }
}
