/*
 * Requests a page of a follow list: offset and limit (default 0 and 50) select the page, type
 * picks which list, and an optional user id names whose list. The fields are read in beforeRun, so
 * the setters must come first.
 */
package ru.prirelix.api.social;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

// social/follow/list
public class FollowListCommand extends APICommand<FollowListResponse>{
    private int offset = 0;
    private int limit = 50;
    private int userId;
    private String type;

    public FollowListCommand(Context context) {
        super(context);
        mCommandUrl = "/social/follow/list";
    }

    @Override
    protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        mCommandParams.put("offset",offset);
        mCommandParams.put("limit", limit);
        // A user id of 0 or less, including the unset default, leaves "user_id" out; setUserId(42)
        // sends 42.
        if (userId > 0) {
            mCommandParams.put("user_id", userId);
        }
        mCommandParams.put("type", type);

    }

    @Override
    protected FollowListResponse handleJSON(JSONObject json) throws JSONException {
        FollowListResponse lResponse = new FollowListResponse();
        if (json.getBoolean("success")) {
            JSONObject result = json.getJSONObject("result");
            // fromJson only builds the container from "result", so it has to be stored back with
            // the setter here; on failure the container stays null.
            lResponse.setFollowListContainer(lResponse.fromJson(result));
        }
        return lResponse;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }
}
