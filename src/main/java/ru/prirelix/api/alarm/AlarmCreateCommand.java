/*
 * Sends an alarm to the server, creating it when its id is 0 and updating it otherwise, then
 * returns the new id and alert period. setAlarm must run first because it picks the endpoint and
 * forces the alarm active. setEnabled also needs the alarm set and must follow it to switch the
 * alarm off.
 */
package ru.prirelix.api.alarm;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.api.response.AlarmEditResponse;

public class AlarmCreateCommand extends APICommand<AlarmEditResponse> {
    private Alarm mAlarm;

    public Alarm getAlarm() {
        return mAlarm;
    }

    public void setAlarm(Alarm alarm) {
        this.mAlarm = alarm;
        if (alarm.getId() == 0) {
            mCommandUrl = "/alarm/create";
        } else {
            mCommandUrl = "/alarm/update";
        }
        // This overwrites any active state the alarm had and changes the caller's own Alarm
        // object, since the field holds that same reference.
        alarm.setIsActive(true);
    }

    public AlarmCreateCommand(Activity activity) {
        super(activity);
    }

    public void setEnabled(Boolean v) {
        mAlarm.setIsActive(v);
    }

    @Override
    protected void beforeRun() throws JSONException {
        if (mAlarm != null) {
            mCommandParams = new JSONObject();

            mCommandParams.put("now", mApi.getNowTime());
            if (mAlarm.getId() != 0) {
                mCommandParams.put("id", mAlarm.getId());
            }
            // An alarm with a date sends date and leaves out frequency. Only when the date is null
            // is the frequency list sent as a JSON array.
            if (mAlarm.getDate() != null) {
                mCommandParams.put("date", mAlarm.getDate());
            } else {
                JSONArray mFreqs = new JSONArray(mAlarm.getFrequency());
                mCommandParams.put("frequency", mFreqs);
            }
            mCommandParams.put("time", mAlarm.getTime());
            mCommandParams.put("safety_alarm", mAlarm.getSafetyAlarm());
            mCommandParams.put("is_active", mAlarm.getIsActive());
        }
    }

    @Override
    protected AlarmEditResponse handleJSON(JSONObject obj) throws JSONException {
        AlarmEditResponse response = new AlarmEditResponse();
        // A missing success key throws. On success a result must exist, and id and alert_period
        // keep the response defaults when they are absent.
        if (obj.getBoolean("success") == false) {
            response.setSuccess(false);
        } else {
            JSONObject result = obj.getJSONObject("result");
            if (result.has("id")) {
                response.setId(result.getInt("id"));
            }
            if (result.has("alert_period")) {
            	response.setAlertPeriod(result.getInt("alert_period"));	
            }
        }
        return response;
    }
}
