/*
 * Fetches a page of entries from /alert/sleepyheads using a filter chosen by a numeric type. It
 * returns a SleepyResponse tagged with that type. Paging and type are set before the run,
 * beforeRun turns them into parameters, and handleJSON parses the result.
 */
package ru.prirelix.api.alarm;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.SleepyResponse;

public class GetSleepyCommand extends APICommand<SleepyResponse> {
    private int mOffset = 0;
    /**
     * Defaults ask for the first 50 entries with type 0. mLimit is protected, unlike the other
     * fields, so subclasses can set it directly.
     */
    protected int mLimit = 50;
    private int mType = 0;

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int mOffset) {
        this.mOffset = mOffset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int mLimit) {
        this.mLimit = mLimit;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset", mOffset);
        mCommandParams.put("limit", mLimit);
        mCommandParams.put("now", mApi.getNowTime());

        // Type 0 sends filter hottime, 1 sends free and 2 sends my. Any other type sends no filter
        // key at all.
        switch (mType) {
            case 0:
                mCommandParams.put("filter", "hottime");
                break;
            case 1:
                mCommandParams.put("filter", "free");
                break;
            case 2:
                mCommandParams.put("filter", "my");
                break;
        }
    }

    @Override
    protected SleepyResponse handleJSON(JSONObject obj) throws JSONException {
        SleepyResponse response;
        if (obj.getBoolean("success") == true) {

            JSONObject result = obj.getJSONObject("result");
            response = SleepyResponse.fromJSON(result);
            // The type is stored in the response extras under filter, so a receiver can tell which
            // list a page came from, for example 2 for my.
            response.getExtra().putInt("filter", mType);
        } else {
            response = new SleepyResponse("unknown",getErrorMessage(R.string.crash_dialog_title), null, null);
        }
        return response;
    }

    public GetSleepyCommand(Activity activity) {
        super(activity);
        mCommandUrl = "/alert/sleepyheads";
    }
}
