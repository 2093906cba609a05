/*
 * Asks the request count endpoint for a count, with no parameters, and fills a
 * RequestCountResponse from the result object.
 */
package ru.prirelix.api.record;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.RequestCountResponse;

public class RecordRequestCountCommand extends APICommand<RequestCountResponse> {
    public RecordRequestCountCommand(Context context) {
        super(context);
        this.mCommandUrl = "/records/request/count";
    }

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
	}
	
	@Override
	protected RequestCountResponse handleJSON(JSONObject json)
			throws JSONException {
		// Created up front, so a false success flag still yields a non-null but unparsed response.
		RequestCountResponse rr = new RequestCountResponse();
		
		boolean success = json.getBoolean("success");
		if (success) {
			JSONObject result = json.getJSONObject("result");
			rr.parseFromJson(result);
		}
		
		return rr;
	}
}
