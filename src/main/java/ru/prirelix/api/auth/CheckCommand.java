/*
 * Asks the server whether a login may sign in. beforeRun sends the login reduced to digits, and
 * handleJSON maps the reply's result.allow flag to the code "_can_login" or "_need_register".
 * setLogin must be called before beforeRun.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class CheckCommand extends APICommand<Response> {
	private String mLogin;
	
    public String getLogin() {
		return mLogin;
	}

	public void setLogin(String login) {
		this.mLogin = login;
	}

	public CheckCommand(Activity context) {
        super(context);
        this.networkExceptionIsEnabled = false;
        mCommandUrl = "/auth/login/check";
    }
    
	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
    	// Every non-digit is stripped, so "+7 (912) 345-67-89" is sent as "79123456789". A null
    	// login throws NullPointerException here.
    	mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	// Only result.allow is read and the top-level success flag is ignored, so a reply without
    	// result or allow raises JSONException.
    	JSONObject result = json.getJSONObject("result");
    	if( result.getBoolean("allow") ) {
    		response = new Response("_can_login", "");
    	} else {
    		response = new Response("_need_register", "");
    	}
        return response;
    }

}
