/*
 * Changes one private setting on the server: setParam and setValue store a name and a boolean,
 * beforeRun packs them as "param" and "value", and handleJSON reduces the reply to a plain success
 * or failure Response.
 */
package ru.prirelix.api.settings;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class SetPrivateSettingCommand extends APICommand<Response> {
    public SetPrivateSettingCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/auth/private_config/set";

    }
    private String param;
    private boolean value;

    @Override
    protected void beforeRun() throws JSONException {
        // Built fresh from the fields, so setParam and setValue must be called before this runs
        // for their values to be sent.
        mCommandParams = new JSONObject();
        mCommandParams.put("param",param);
        mCommandParams.put("value", value);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
        Response mResult = new Response("ok","");
        if (!json.getBoolean("success")){
            mResult.setSuccess(false);
        }
        return mResult;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setValue(boolean value) {
        this.value = value;
    }
}
