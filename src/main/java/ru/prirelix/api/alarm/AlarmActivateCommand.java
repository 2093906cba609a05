/*
 * Builds a request that turns one alarm on or off by id, sending only the id and mapping the
 * reply's success flag to an ok Response or an unknown one with an error message.
 */
package ru.prirelix.api.alarm;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class AlarmActivateCommand extends APICommand<Response> {

    Boolean turn_on_off;
    private int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
        // The endpoint is set only here, from the flag fixed in the constructor: true gives
        // /alarm/disable and false gives /alarm/enable. A null flag fails on unboxing.
        mCommandUrl = turn_on_off?"/alarm/disable":"/alarm/enable";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("id", mId);
    }

    @Override
    protected Response handleJSON(JSONObject obj) throws JSONException {
        Response response;
        if (obj.getBoolean("success") == true) {
            response = new Response("ok","");
        } else {
            response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
        }
        return response;
    }

    public AlarmActivateCommand(Activity activity, Boolean on_off) {
        super(activity);
        turn_on_off=on_off;
    }
}
