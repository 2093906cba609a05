/*
 * Fetches the next alarm from /alarm/next, for a given user when one is set, and fills an
 * AlarmNextResponse from the reply's result object. A reply whose success is false still yields a
 * new, unfilled AlarmNextResponse.
 */
package ru.prirelix.api.alarm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.AlarmNextResponse;

public class AlarmNextCommand extends APICommand<AlarmNextResponse> {

	private int userId;
	
	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		// A user id of 0 or below counts as unset and user_id is left out, while now is always
		// sent.
		if (userId > 0) {
			mCommandParams.put("user_id", userId);
		}
		mCommandParams.put("now", mApi.getNowTime());
	}

	@Override
	protected AlarmNextResponse handleJSON(JSONObject obj) throws JSONException {
		AlarmNextResponse response;
        if(obj.getBoolean("success") == true) {
        	JSONObject result = obj.getJSONObject("result");
			response = new AlarmNextResponse();
        	// parseFromJson fills the new response in place from the result object.
        	response.parseFromJson(result);
        } else {
        	// TODO: Handle this
			response = new AlarmNextResponse();
        }
		return response;
	}

	public void setUserId(int id) {
		this.userId = id;
	}

	public AlarmNextCommand(Context context) {
		super(context);
		mCommandUrl = "/alarm/next";
	}

}
