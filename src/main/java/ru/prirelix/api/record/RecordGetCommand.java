/*
 * Reads a single record by id and sends the current time from mApi along with it. The parsed
 * record is wrapped in a one-element RecordResponse.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.response.RecordResponse;

public class RecordGetCommand extends APICommand<RecordResponse> {
    private int id;

    public RecordGetCommand(Activity activity) {
        super(activity);
        this.mCommandUrl = "/records/read";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // The time is read when beforeRun runs, not when the command is constructed.
        mCommandParams.put("now", mApi.getNowTime());
        mCommandParams.put("id", id);
    }

    @Override
    protected RecordResponse handleJSON(JSONObject json) throws JSONException {
        RecordResponse rr = new RecordResponse();

        boolean success = json.getBoolean("success");
        if (success) {
            JSONObject result = json.getJSONObject("result");
        	// If success is true but the result has no "item", the default-constructed response is
        	// returned, just as it is for a failure.
        	if (result.has("item")) {
        		JSONObject itemJson = result.getJSONObject("item");
               	Record r = RecordResponse.recordFromJson(itemJson);
               	rr = new RecordResponse("ok", "No_error", new Record[]{r});
        	}
        }

        return rr;
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
