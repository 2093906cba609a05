/*
 * Queries the live subscription endpoint with no parameters and returns a SubscribeLiveResponse
 * that parses the "result" object itself on success.
 */
package ru.prirelix.api.subscribe;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.SubscribeLiveResponse;

public class SubscribeLiveCommand extends APICommand<SubscribeLiveResponse>{

    public SubscribeLiveCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/subscribe/live";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
    }

    @Override
    protected SubscribeLiveResponse handleJSON(JSONObject json) throws JSONException {
        SubscribeLiveResponse mResult;
        // On a false success flag the code is "unknown" and no result is parsed; success is not
        // set explicitly in either branch.
        if (json.getBoolean("success")){
            mResult=new SubscribeLiveResponse("ok","");
            JSONObject res = json.getJSONObject("result");
            mResult.parseFromJson(res);
        }else {
            mResult = new SubscribeLiveResponse("unknown","");
        }
        return mResult;
    }
}
