/*
 * Requests a confirmation code for the email given to setEmail. The reply's success flag yields
 * either an "ok" Response, or an "unknown" one carrying a generic error text plus any server
 * errors.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class EmailSendCommand extends APICommand<Response> {
    private String mEmail;
	
    public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public EmailSendCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/email/sendcode";
    }
    
	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
    	// The address is sent unchanged, unlike the logins in this package, which are reduced to
    	// digits.
    	mCommandParams.put("email", mEmail);
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", "");
    	} else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));

            // The errors array is optional; without it only the generic message is kept.
            if (json.has("errors"))
                response.parseErrorsFromJson(json.getJSONArray("errors"));
    	}
        return response;
    }

}
