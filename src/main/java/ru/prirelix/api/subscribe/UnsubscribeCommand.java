/*
 * Deletes the subscription for a given date by sending the current time and the formatted target
 * time; the reply only decides between an "ok" and an "unknown" SubscribeResponse, with no result
 * fields read.
 */
package ru.prirelix.api.subscribe;

import android.app.Activity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class UnsubscribeCommand extends APICommand<SubscribeResponse>{

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    private Date mDate;

    public UnsubscribeCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/subscribe/delete";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // There is no live branch or schema here, so setDate must be called before beforeRun for
        // the date to be sent.
        mCommandParams.put("now", mApi.getNowTime());
        mCommandParams.put("datetime", mApi.formatTime(mDate));
    }

    @Override
    protected SubscribeResponse handleJSON(JSONObject json) throws JSONException {
        SubscribeResponse resp;
        if (json.getBoolean("success")) {
            resp = new SubscribeResponse("ok", "");
        } else {
            resp = new SubscribeResponse("unknown", "");
        }
        return resp;
    }
}
