/*
 * Reads one robot by id from API version 3.1. The robot is returned as the single entry of a
 * RobotListResponse, so callers reuse the list type.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class RobotGetCommand extends APICommand<RobotListResponse> {

    private int id;

    public RobotGetCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/read";
        mApiVersion = "3.1";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // Both values are read here, so setId must be called first. An unset id is sent as 0.
        mCommandParams.put("id", id);
        mCommandParams.put("now", mApi.getNowTime());
    }

    @Override
    protected RobotListResponse handleJSON(JSONObject json) throws JSONException {
        RobotListResponse r = new RobotListResponse();

        if (json.getBoolean("success")) {
            JSONObject j = json.getJSONObject("result");
            if (j.has("item")) {
                r.getRobots().add(RobotListResponse.robotFromJson(j.getJSONObject("item")));
            }
        }

        return r;
    }

    public void setId(int id) {
        this.id = id;
    }
}
