/*
 * Requests the login code by phone call instead of SMS. It reuses SendCodeCommand's login field,
 * URL and reply handling, and changes only the type parameter from "sms" to "call".
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class CodeCallCommand extends SendCodeCommand {
	public CodeCallCommand(Activity context) {
		super(context);
		this.networkExceptionIsEnabled = false;
		mCommandUrl = "/auth/login/sendcode";
	}

	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("login", mLogin.replaceAll("\\D", ""));
		mCommandParams.put("type", "call");
	}
}
