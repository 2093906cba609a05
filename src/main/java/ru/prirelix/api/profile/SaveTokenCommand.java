/*
 * Sends a device token to the device-token endpoint and reports only whether the server accepted
 * it. setToken must be called before beforeRun copies the field into the parameters; if token is
 * still null, JSONObject.put drops the key instead of sending it.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class SaveTokenCommand extends APICommand<Response> {
	private String token;

	public SaveTokenCommand(Context context) {
		super(context);
		mCommandUrl = "/auth/device/savetoken";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("token", token);
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		// Starts out as a success and is marked failed only when the success flag is false;
		// getBoolean throws if the flag is missing.
		Response resp = new Response("ok", "");

		boolean success = json.getBoolean("success");

        if (!success) {
            resp.setSuccess(false);
        }

		return resp;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
