/*
 * Fetches the private settings list from "/auth/private_config/list" with an empty parameter
 * object and turns the reply into a PrivateSettingsResponse, which parses the "result" object
 * itself.
 */
package ru.prirelix.api.settings;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.PrivateSettingsResponse;

public class GetPrivateSettingsCommand extends APICommand<PrivateSettingsResponse>{
    public GetPrivateSettingsCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/auth/private_config/list";

    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
    }

    @Override
    protected PrivateSettingsResponse handleJSON(JSONObject json) throws JSONException {
        PrivateSettingsResponse mResult = new PrivateSettingsResponse();
        // A false success flag returns a response that was never filled from JSON, while a missing
        // "success" or "result" key throws JSONException instead.
        if (json.getBoolean("success")){
            JSONObject resJson = json.getJSONObject("result");
            mResult.parseFromJson(resJson);
        }
        return mResult;
    }
}
