/*
 * Asks the server to send a login code by SMS to the given login, and turns the reply into an "ok"
 * Response or an "unknown" one with the server's errors. CodeCallCommand extends this class and
 * reads the protected mLogin to request a call instead.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class SendCodeCommand extends APICommand<Response> {
    protected String mLogin;

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public SendCodeCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/login/sendcode";
    }

	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
    	// Only the digits of the login are sent, so "8 (912) 345 67 89" becomes "89123456789". A
    	// null login throws NullPointerException.
    	mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
    	mCommandParams.put("type", "sms");
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", "");
    	} else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));

            // errors is read without a has check, so a failure reply that lacks it raises
            // JSONException instead of returning a response.
            response.parseErrorsFromJson(json.getJSONArray("errors"));
    	}
        return response;
    }
}
