package ru.prirelix.api.voip;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

/**
 * Asks for the caller data of a live call (phone id and hash) with an empty request body.
 */
public class ZyngayaCallerCommand extends APICommand<ZyngayaCallerResponse> {

    public ZyngayaCallerCommand(Context context) {
        super(context);
        mCommandUrl = "/voip/zyngaya/caller";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
    }

    @Override
    protected ZyngayaCallerResponse handleJSON(JSONObject json) throws JSONException {
        ZyngayaCallerResponse mResult = new ZyngayaCallerResponse();
        if (json.getBoolean("success")) {
            mResult.parseFromJson(json.getJSONObject("result"));
        } else {
            mResult.setSuccess(false);
        }
        return mResult;
    }
}
