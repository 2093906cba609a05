/*
 * Fetches one page of market robots from API version 3.1. The request carries offset and limit
 * paging, an optional filter and the current time. Each item in the reply is parsed into a Robot
 * on a RobotListResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.util.StringUtils;

public class RobotListCommand extends APICommand<RobotListResponse> {

    /**
     * The defaults ask for the first 50 robots. The next page would use offset 50 with the same
     * limit.
     */
    private int offset = 0;
    private int limit = 50;
    private String filter;

    public RobotListCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/list";
        mApiVersion = "3.1";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset", offset);
        mCommandParams.put("limit", limit);
        mCommandParams.put("now", mApi.getNowTime());

        // The filter key is sent only for a non-empty filter, as judged by StringUtils.isNotEmpty.
        if (StringUtils.isNotEmpty(filter)) {
            mCommandParams.put("filter", filter);
        }
    }

    @Override
    protected RobotListResponse handleJSON(JSONObject json) throws JSONException {
        RobotListResponse r = new RobotListResponse();

        if (json.getBoolean("success")) {
            JSONObject j = json.getJSONObject("result");
            if (j.has("count") && j.getInt("count") > 0) {
                if (j.has("items")) {
                    JSONArray arr = j.getJSONArray("items");
                    for (int i = 0; i < arr.length(); i++) {
                        r.getRobots().add(RobotListResponse.robotFromJson(arr.getJSONObject(i)));
                    }
                }
            }
        }

        return r;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
