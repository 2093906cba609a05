package ru.prirelix.api.banner;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;

/**
 * Loads the promo banners of one type, sent as "type"; each of result.items becomes a Banner.
 */
public class BannerListCommand extends APICommand<BannerListResponse> {

	private String type;

	public BannerListCommand(Context context) {
		super(context);
		mCommandUrl = "/promo/banners/list";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("type", type);
	}

	@Override
	protected BannerListResponse handleJSON(JSONObject object) throws JSONException {
		BannerListResponse response = new BannerListResponse();
		if (object.getBoolean("success")) {
			// A reply without items keeps the empty list, so the stored banners are cleared.
			JSONObject result = object.getJSONObject("result");
			if (result.has("items")) {
				JSONArray items = result.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					response.getBanners().add(BannerListResponse.bannerFromJson(items.getJSONObject(i)));
				}
			}
		} else {
			response.setSuccess(false);
		}
		return response;
	}

	// SETTERS

	public void setType(String type) {
		this.type = type;
	}
}
