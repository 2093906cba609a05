/*
 * Requests one page of the top list for a period: offset and limit, defaulting to 0 and 50, pick
 * the page, and handleJSON passes the "result" object to TopListResponse for Gson mapping into a
 * TopListContainer stored back on the response.
 */
package ru.prirelix.api.top;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class TopListCommand extends APICommand<TopListResponse>{
    private int offset = 0;
    private int limit = 50;
    private String period;

    public TopListCommand(Context context) {
        super(context);
        mCommandUrl = "/top/list";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset",offset);
        mCommandParams.put("limit", limit);
        // A null period leaves the key out, since JSONObject.put removes a key given null; the
        // setters must run before this to take effect.
        mCommandParams.put("period",period);
    }

    @Override
    protected TopListResponse handleJSON(JSONObject json) throws JSONException {
        TopListResponse lResponse = new TopListResponse();
        if (json.getBoolean("success")){
            JSONObject res = json.getJSONObject("result");
            lResponse.setTopListContainer(lResponse.fromJson(res));
        }
        return lResponse;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
