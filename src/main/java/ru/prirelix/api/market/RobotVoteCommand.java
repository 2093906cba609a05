/*
 * Submits a vote for a robot. The rating from the reply's result is narrowed from double to float
 * and returned on a RobotVoteResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class RobotVoteCommand extends APICommand<RobotVoteResponse> {

    private int robotId;
    private int vote;

    public RobotVoteCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/vote";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("robot_id", robotId);
        mCommandParams.put("vote", vote);
    }

    @Override
    protected RobotVoteResponse handleJSON(JSONObject json) throws JSONException {
        RobotVoteResponse r = new RobotVoteResponse();

        if (!json.getBoolean("success")) {
            r.setSuccess(false);
            return r;
        }

        if (json.has("result")) {
            JSONObject result = json.getJSONObject("result");

            if (result.has("rating")) {
                r.setRating((float)result.getDouble("rating"));
            }

            return r;
        }

        return r;
    }

    public void setRobotId(int robotId) {
        this.robotId = robotId;
    }

    public void setVote(int vote) {
        this.vote = vote;
    }
}
