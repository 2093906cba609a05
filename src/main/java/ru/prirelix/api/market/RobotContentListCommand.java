/*
 * Fetches robot content, optionally narrowed by robot id and content id, and stores the parsed
 * result object on a RobotContentResponse.
 */
package ru.prirelix.api.market;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

public class RobotContentListCommand extends APICommand<RobotContentResponse> {

    private int robotId;
    private int contentId;

    public RobotContentListCommand(Context c) {
        super(c);

        mCommandUrl = "/market/robots/content";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();

        // Ids of zero or below count as unset and are left out, so with no setter called the
        // request goes with an empty object. For example, robotId 5 and contentId 0 send only
        // robot_id 5.
        if (robotId > 0) {
            mCommandParams.put("robot_id", robotId);
        }

        if (contentId > 0) {
            mCommandParams.put("content_id", contentId);
        }
    }

    @Override
    protected RobotContentResponse handleJSON(JSONObject json) throws JSONException {
        RobotContentResponse r = new RobotContentResponse();

        if (json.getBoolean("success")) {
            if (json.has("result")) {
                r.setContent(RobotContentResponse.robotContentFromJson(json.getJSONObject("result")));
            }
        } else {
            r.setSuccess(false);
            return r;
        }

        return r;
    }

    public void setRobotId(int robotId) {
        this.robotId = robotId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }
}
