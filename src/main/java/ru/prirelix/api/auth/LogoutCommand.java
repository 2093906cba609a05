/*
 * Sends an empty request to /auth/logout and turns the reply's success flag into an "ok" or
 * "unknown" Response. Only the success branch changes shared login state.
 */
package ru.prirelix.api.auth;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.api.response.Response;

/**
 * Команда завершения сессии на сервере, при получении ответа выставляет {@link ru.prirelix.api.PrirelixAPI#setIsLoggedIn(boolean)} PrirelixAPI.setIsLoggedIn(false)}
 */
public class LogoutCommand extends APICommand<Response> {

    public LogoutCommand(Activity context) {
        super(context);
        mCommandUrl = "/auth/logout";
    }
    
	protected void beforeRun() throws JSONException {
    	mCommandParams = new JSONObject();
	}
    
    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
    	Response response;
    	if (json.getBoolean("success")) {
    		response = new Response("ok", "");
            // Client state changes only after the server confirms, so a failed logout leaves the
            // app marked as logged in.
            PrirelixAPI.getInstance(mActivity).setIsLoggedIn(false);
    	} else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
            // The errors array is optional; without it only the generic message is kept.
            if (json.has("errors"))
                response.parseErrorsFromJson(json.getJSONArray("errors"));
    	}
        return response;
    }
}
