/*
 * A response that holds a list of banners, plus a static helper that turns one banner JSON object
 * into a Banner through Gson.
 */
package ru.prirelix.api.banner;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.response.Response;

public class BannerListResponse extends Response {
	private List<Banner> banners;

	public static Banner bannerFromJson(JSONObject json) throws JSONException {
		// The underscore naming policy maps a key like some_field onto a field someField. A new
		// Gson is built on each call.
		Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
		return GSON.fromJson(json.toString(), Banner.class);
	}

	public BannerListResponse() {
		// Starts as a successful response whose list is empty rather than null.
		super("ok", "No_error");
		this.banners = new ArrayList<Banner>();
	}

	public List<Banner> getBanners() {
		return banners;
	}

	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}
}
