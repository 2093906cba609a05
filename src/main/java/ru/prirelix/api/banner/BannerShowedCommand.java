/*
 * Reports how the user reacted to a shown banner. The caller sets the banner id and reaction type,
 * beforeRun packs them into the request parameters, and handleJSON turns the reply into a plain
 * Response.
 */
package ru.prirelix.api.banner;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.response.Response;
import ru.prirelix.enu.BannerResultAction;

public class BannerShowedCommand extends APICommand<Response> {

	private int id;
	private BannerResultAction type;

	public BannerShowedCommand(Context context) {
		super(context);
		mCommandUrl = "/promo/banners/showed";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("id", id);
		// setType must be called before the command runs, because the label is read from type
		// here.
		mCommandParams.put("reaction", type.getLabel());
	}

	@Override
	protected Response handleJSON(JSONObject object) throws JSONException {
		Response response = new Response("ok", "");
		// getBoolean throws JSONException when the reply has no success key. A false value marks
		// the response unsuccessful, while its status stays "ok".
		if (!object.getBoolean("success")) {
			response.setSuccess(false);
		}
		return response;
	}

	// SETTERS

	public void setId(int id) {
		this.id = id;
	}

	public void setType(BannerResultAction type) {
		this.type = type;
	}
}
