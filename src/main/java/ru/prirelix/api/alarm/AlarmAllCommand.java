/*
 * Requests a page of the user's alarms from /alarm/my and turns the reply's items array into an
 * AlarmResponse. Paging and an optional active-only filter are set through setters before the run.
 * beforeRun copies them into the parameters, and handleJSON parses each item with
 * AlarmResponse.alarmFromJson.
 */
package ru.prirelix.api.alarm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.api.response.AlarmResponse;

public class AlarmAllCommand extends APICommand<AlarmResponse> {
    private int mOffset = 0;
    /**
     * Defaults ask for the first page of up to 50 alarms: offset 0, limit 50.
     */
    private int mLimit = 50;
    private boolean isActive;

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }



    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset", mOffset);
        mCommandParams.put("limit", mLimit);
        mCommandParams.put("now", mApi.getNowTime());
        // is_active is sent only when true, so setActive(false) drops the key rather than asking
        // for inactive alarms.
        if (isActive) mCommandParams.put("is_active", isActive);
    }

    @Override
    protected AlarmResponse handleJSON(JSONObject obj) throws JSONException {
        AlarmResponse response;

        // A reply with no success key goes to the error branch instead of throwing, and that
        // branch passes null instead of an alarm array.
        if (obj.has("success") && obj.getBoolean("success") == true) {

            JSONArray jArr = obj.getJSONObject("result").getJSONArray("items");
            Alarm alarms[] = new Alarm[jArr.length()];
            for (int i = 0, c = alarms.length; i < c; i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                alarms[i] = AlarmResponse.alarmFromJson(jObj);
            }
            response = new AlarmResponse("ok", "", alarms);
        } else {
            response = new AlarmResponse("unknown", getErrorMessage(R.string.crash_dialog_title), null);
        }
        return response;
    }

    public AlarmAllCommand(Context context) {
        super(context);
        mCommandUrl = "/alarm/my";
    }

    public void setActive(boolean b){
        isActive = b;
    }
}
