/*
 * Requests /alarm/live with the current time and builds a LiveResponse from the reply's result
 * object.
 */
package ru.prirelix.api.alarm;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.LiveResponse;

public class GetLiveSleepies extends APICommand<LiveResponse> {
	
	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("now", mApi.getNowTime());
	}

	@Override
	protected LiveResponse handleJSON(JSONObject obj) throws JSONException {
		LiveResponse lrd = new LiveResponse( "ok", "No_error");
		// On success the default response is thrown away for the one LiveResponse.fromJSON builds.
		// On failure the default ok response is kept but flagged unsuccessful.
		if (obj.getBoolean("success")) {
			JSONObject result = obj.getJSONObject("result");
			lrd = LiveResponse.fromJSON(result);
		} else {
			lrd.setSuccess(false);
		}
		return lrd;
	}

	public GetLiveSleepies(Activity activity) {
		super(activity);
		mCommandUrl = "/alarm/live";
	}

}
