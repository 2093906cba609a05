/*
 * Creates a subscription for a given date: beforeRun sends the current time and the formatted
 * target time, plus an optional ZINGAYA schema, and handleJSON reads the time left and the
 * subscription state from the reply into a SubscribeResponse. The date and schema flag must be set
 * before beforeRun runs.
 */
package ru.prirelix.api.subscribe;

import android.app.Activity;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class SubscribeCommand extends APICommand<SubscribeResponse> {

    private Date mDate;
    /**
     * While false, beforeRun sends the time and schema parameters; when true it sends an empty
     * object.
     */
    private Boolean isLive = false;
    private Boolean isZyngaya=false;

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }


    public SubscribeCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/subscribe/create";
        isLive = false;
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        if (!isLive) {
            mCommandParams.put("now", mApi.getNowTime());
            mCommandParams.put("datetime", mApi.formatTime(mDate));
            // The schema key is only added after setZyngaya(true).
            if (isZyngaya) {
                mCommandParams.put("schema", "ZINGAYA");
            }
        }
    }

    public void setZyngaya(Boolean value) {
        this.isZyngaya=value;
    }

    @Override
    protected SubscribeResponse handleJSON(JSONObject json) throws JSONException {
        SubscribeResponse mResult;
        if (json.getBoolean("success")) {
            mResult = new SubscribeResponse("ok", "");
            JSONObject result = json.getJSONObject("result");
            // time_left is optional, and the response keeps 0 for it when the key is absent.
            if (result.has("time_left")) {
                mResult.setTimeLeft(result.getInt("time_left"));
            }
            if ((result.has("count")) && (result.getInt("count") > 0)) {
                if (result.has("items")) {
                    JSONArray items = result.getJSONArray("items");
                    // Each item overwrites datetime and subscribed, so with two items only the
                    // second one's values remain; a count of 0 or a missing items array leaves
                    // both unset.
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        mResult.setDatetime(item.getString("datetime"));
                        mResult.setSubscribed(item.getBoolean("is_subscribed"));
                    }
                }
            }
        }else {
            // A false success flag gives code "unknown" with no result fields read.
            mResult = new SubscribeResponse("unknown", "");
        }
        return mResult;
    }
}
