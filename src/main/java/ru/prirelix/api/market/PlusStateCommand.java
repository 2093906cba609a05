/*
 * Reads the current plus subscription state with an empty parameter object and stores the parsed
 * result on a PlusStateResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class PlusStateCommand extends APICommand<PlusStateResponse> {

    public PlusStateCommand(Context c) {
        super(c);

        mCommandUrl = "/market/plus/state";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
    }

    @Override
    protected PlusStateResponse handleJSON(JSONObject json) throws JSONException {
        PlusStateResponse r = new PlusStateResponse();

        if (json.getBoolean("success")) {
            if (json.has("result")) {
                r.setState(PlusStateResponse.stateContentFromJson(json.getJSONObject("result")));
            }
        } else {
            r.setSuccess(false);
            return r;
        }

        return r;
    }
}
