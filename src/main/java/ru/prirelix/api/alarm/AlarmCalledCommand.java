/*
 * Reports to /alarm/called that an alarm went off, sending the alarm id, an optional content id
 * and whether it was local. The reply's success flag becomes an ok Response or an unknown one.
 */
package ru.prirelix.api.alarm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class AlarmCalledCommand extends APICommand<Response> {

	private int alarmId;
	private int contentId;
	private boolean local;

	public AlarmCalledCommand(Context context) {
		super(context);
		mCommandUrl = "/alarm/called";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("id", alarmId);
		// A content id of 0 or below counts as unset and content_id is left out. is_local is
		// always sent and is false by default.
		if (contentId > 0) {
			mCommandParams.put("content_id", contentId);
		}
		mCommandParams.put("is_local", local);
	}

	@Override
	protected Response handleJSON(JSONObject obj) throws JSONException {
		Response response;
		if (obj.getBoolean("success")) {
			response = new Response("ok", "");
		} else {
			response = new Response("unknown", getErrorMessage(R.string.crash_dialog_title));
		}
		return response;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}

	public void setContentId(int contentId) {
		this.contentId = contentId;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

}
