/*
 * Uploads avatar bytes to the avatar endpoint and reports success through a plain Response. The
 * constructor switches the command to a POST request, and setAvatar must be called before
 * beforeRun reads the field.
 */
package ru.prirelix.api.profile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;

public class UploadAvatarCommand extends APICommand<Response> {
	private byte[] avatar;
	
	public UploadAvatarCommand(Context context) {
		super(context);
		mCommandUrl = "/auth/avatar/upload";
		// Only this command in the document calls setPostRequest; the others leave the request
		// method as the base class sets it.
		setPostRequest(true);
	}

	@Override
	protected void beforeRun() throws JSONException {
		 mCommandParams = new JSONObject();
		 // If setAvatar was never called, avatar is null and put removes the "bytes" key rather
		 // than sending it.
		 mCommandParams.put("bytes", this.avatar);
	}

	@Override
	protected Response handleJSON(JSONObject json) throws JSONException {
		Response resp = new Response("ok", "");

        boolean success = json.getBoolean("success");
        if (!success) {
        	resp.setSuccess(false);
        }

        return resp;
	}
	
	public void setAvatar(byte[] avatar) {
		this.avatar = avatar;
	}
}
