/*
 * Sends the chosen robot id to the server's set endpoint and reports only success or failure
 * through a plain Response.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class RobotSetCommand extends APICommand<Response> {

    private int robotId;

    public RobotSetCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/set";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("robot_id", robotId);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
        Response r = new Response("ok", "");

        if (!json.getBoolean("success")) {
            r.setSuccess(false);
            return r;
        }

        return r;
    }

    public void setRobotId(int robotId) {
        this.robotId = robotId;
    }
}
