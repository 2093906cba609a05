/*
 * Follows or unfollows a user with one command: setFollow picks the add or delete endpoint,
 * setUserId picks the target, and beforeRun sends only "user_id", so the direction lives entirely
 * in the URL.
 */
package ru.prirelix.api.social;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class FollowAddCommand extends APICommand<Response>{
    public FollowAddCommand(Context context) {
        super(context);
        // Defaults to following, so a command whose setFollow is never called adds the follow.
        mCommandUrl = "/social/follow/add";
    }
    private int userId;
    private boolean follow;

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("user_id", userId);
    }

    @Override
    protected Response handleJSON(JSONObject json) throws JSONException {
        Response lResponse = new Response();
        // Any reply whose success flag is false marks the response failed; nothing else is read
        // from it.
        if (!json.getBoolean("success")) {
            lResponse.setSuccess(false);
        }
        return lResponse;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setFollow(boolean follow) {
        this.follow = follow;
        if (follow) {
            mCommandUrl = "/social/follow/add";
        } else {
            mCommandUrl = "/social/follow/delete";
        }
    }
}
