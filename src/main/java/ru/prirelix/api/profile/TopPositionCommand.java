/*
 * Fetches a user's top position and parses it into a TopPositionResponse. user_id is sent as an
 * int that stays 0 when setUserId is not called, and the result object is parsed only when success
 * is true.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.TopPositionResponse;

public class TopPositionCommand extends APICommand<TopPositionResponse> {
	private int userId;

	public TopPositionCommand(Context context) {
		super(context);
		this.mCommandUrl = "/top/position";
	}
	
	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("user_id", userId);
	}
	
	@Override
    protected TopPositionResponse handleJSON(JSONObject json) throws JSONException {
		// A failed call returns this default-constructed response untouched, with no failure flag
		// set here.
		TopPositionResponse resp = new TopPositionResponse();

        boolean success = json.getBoolean("success");
        if (success) {
            JSONObject result = json.getJSONObject("result");
            resp.parseFromJson(result);
        }

        return resp;
    }

	public void setUserId(int userId) {
		this.userId = userId;		
	}
}
