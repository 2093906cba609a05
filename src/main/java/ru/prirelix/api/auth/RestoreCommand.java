/*
 * Requests a password reset for a login. beforeRun sends the login's digits with type "sms", and
 * handleJSON returns either "ok" with a sent-password message or "unknown" with the server's
 * errors. mLogin is protected so that RestoreCallCommand can build its own parameters from it.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RestoreCommand extends APICommand<Response> {
    protected String mLogin;

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        this.mLogin = login;
    }

    public RestoreCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/password/restore";
    }
    
	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
    	// Non-digits are stripped, so "+7 912 345-67-89" becomes "79123456789". setLogin must be
    	// called first, or this throws NullPointerException.
    	mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
    	mCommandParams.put("type", "sms");
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", getErrorMessage(R.string.b_new_password_send));
    	} else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));

            // Unlike the email commands, errors is read without a has check, so a failure reply
            // that lacks it raises JSONException.
            response.parseErrorsFromJson(json.getJSONArray("errors"));
    	}
        return response;
    }
}
