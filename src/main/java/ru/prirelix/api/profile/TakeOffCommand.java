/*
 * Calls the takeoff endpoint with no parameters and returns a TakeOffResponse parsed from the
 * result object. There are no setters, so the command is ready to run once it is constructed.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.TakeOffResponse;

public class TakeOffCommand extends APICommand<TakeOffResponse> {

	public TakeOffCommand(Context context) {
		super(context);
		mCommandUrl = "/takeoff";
	}

	@Override
	protected void beforeRun() throws JSONException {
		 // Assigns an empty object rather than leaving mCommandParams as it was.
		 mCommandParams = new JSONObject();
	}

	@Override
    protected TakeOffResponse handleJSON(JSONObject json) throws JSONException {
    	TakeOffResponse resp = new TakeOffResponse("ok", "");

    	boolean success = json.getBoolean("success");
        if (success) {
            JSONObject result = json.getJSONObject("result");
            resp.parseFromJson(result);
        } else {
        	// Failure is flagged explicitly, so callers can tell an unparsed response apart from a
        	// successful one.
        	resp.setSuccess(false);
        }

        return resp;
    }
}
