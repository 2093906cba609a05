/*
 * Reads a social profile, sending an optional user id and the current time from mApi, and lets
 * ProfileSocialResponse parse the whole reply.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.ProfileSocialResponse;

public class ProfileSocialReadCommand extends APICommand<ProfileSocialResponse> {


	public ProfileSocialReadCommand(Context act) {
		super(act);

		mCommandUrl = "/social/profile/read";
	}

	public void setUserId(int id){
		userId = id;
	}
	
	private int userId;
	
	@Override
	protected void beforeRun() throws JSONException {
        mCommandParams = new JSONObject();
        // The id is sent only when positive; without setUserId it stays 0 and is left out.
        if(userId > 0)
        	mCommandParams.put("id", userId);
        // A fresh time value is added on every run.
        mCommandParams.put("now", mApi.getNowTime());
	}

	@Override
	protected ProfileSocialResponse handleJSON(JSONObject json) throws JSONException {

		ProfileSocialResponse resp = new ProfileSocialResponse();
        if (json.getBoolean("success")) {
        	// The full reply, not its "result" object, goes to parseFromJson; on failure the
        	// default response is returned unchanged.
        	resp.parseFromJson(json);
        }

		return resp;
	}

}
