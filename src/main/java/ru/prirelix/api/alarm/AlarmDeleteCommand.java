/*
 * Deletes one alarm by id through /alarm/delete and maps the reply's success flag to an ok
 * Response or an unknown one carrying an error message.
 */
package ru.prirelix.api.alarm;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class AlarmDeleteCommand extends APICommand<Response> {

    private int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        // beforeRun sends whatever id is held, which is 0 if setId was never called. A missing
        // success key in the reply throws JSONException.
        this.mId = id;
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

    public AlarmDeleteCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/alarm/delete";
    }
}
