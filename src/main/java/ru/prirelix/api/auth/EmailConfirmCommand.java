/*
 * Confirms an email address by sending the hash given to setHash. The reply's success flag yields
 * either an "ok" Response, or an "unknown" one carrying a generic error text plus any errors the
 * server listed.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class EmailConfirmCommand extends APICommand<Response> {
    private String mHash;
	
    public String getHash() {
		return mHash;
	}

	public void setHash(String hash) {
		this.mHash = hash;
	}

	public EmailConfirmCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/email/confirm";
    }
    
	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
    	mCommandParams.put("hash", mHash);
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", "");
    	} else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));

            // The errors array is optional here: without it the response keeps only the generic
            // message instead of throwing.
            if (json.has("errors"))
                response.parseErrorsFromJson(json.getJSONArray("errors"));
    	}
        return response;
    }

}
