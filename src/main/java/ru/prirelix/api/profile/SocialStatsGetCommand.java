/*
 * Requests social statistics for one user id and fills a SocialStatsResponse from the server's
 * result object. userId is a primitive int, so if setUserId is not called the request sends
 * user_id 0.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.SocialStatsResponse;

public class SocialStatsGetCommand extends APICommand<SocialStatsResponse> {
	private int userId;
	
	public SocialStatsGetCommand(Context context) {
		super(context);
		mCommandUrl = "/social/stats/get";
	}
	
	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("user_id", userId);
	}
	
	@Override
	protected SocialStatsResponse handleJSON(JSONObject json)
			throws JSONException {
		// When success is false, this freshly constructed response is returned unparsed, and this
		// method sets no failure flag on it.
		SocialStatsResponse resp = new SocialStatsResponse();
		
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
