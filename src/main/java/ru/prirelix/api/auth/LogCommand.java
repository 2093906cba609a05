/*
 * Sends one log entry, made of a level label, a code and a message, and reports whether the server
 * accepted it. Unlike the other commands here, it needs only a Context and keeps the inherited
 * networkExceptionIsEnabled setting.
 */
package ru.prirelix.api.auth;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.LogLevel;

public class LogCommand extends APICommand<Response> {
    private LogLevel level;
    private String code;
    private String message;

    public LogCommand(Context context) {
        super(context);
        mCommandUrl = "/log";
    }

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		// setLevel is required, because a null level throws NullPointerException here.
		mCommandParams.put("level", level.getLabel());
		mCommandParams.put("code", code);
		mCommandParams.put("message", message);
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", "");
    	} else {
    		// Server errors are not parsed, so a failure carries only the generic message.
    		response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
    	}
        return response;
	}

	public void setLevel(LogLevel level) {
		this.level = level;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
