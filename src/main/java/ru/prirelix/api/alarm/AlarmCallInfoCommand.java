/*
 * Asks /alarm/callinfo for the call details of one alarm id. It returns an AlarmCallInfoResponse,
 * which starts as a success and is marked failed only when the reply's success is false.
 */
package ru.prirelix.api.alarm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class AlarmCallInfoCommand extends APICommand<AlarmCallInfoResponse> {
	
	private int alarmId;

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("id", alarmId);
	}

	@Override
	protected AlarmCallInfoResponse handleJSON(JSONObject obj)
			throws JSONException {
		AlarmCallInfoResponse acir = new AlarmCallInfoResponse();
		if (obj.getBoolean("success")) {
			// A successful reply without a result still counts as a success but leaves callInfo
			// null, so callers must check it.
			if (obj.has("result")) {
				JSONObject result = obj.getJSONObject("result");
				acir.setCallInfo(AlarmCallInfoResponse.callInfoFromJson(result));
			}
		} else {
			acir.setSuccess(false);
		}
		return acir;
	}
	
	public AlarmCallInfoCommand(Context context) {
		super(context);
		mCommandUrl = "/alarm/callinfo";
	}

	public int getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(int alarmId) {
		this.alarmId = alarmId;
	}

}
