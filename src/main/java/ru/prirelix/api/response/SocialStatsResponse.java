/*
 * Wraps social statistics decoded from server JSON with Gson.
 */
package ru.prirelix.api.response;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.SocialStats;

/**
 * Ответ с социальными парметрами пользователя (заказы)
 * 
 */
public class SocialStatsResponse extends Response  implements Serializable
{
	private SocialStats socialStats;

	public SocialStatsResponse()
	{
		this("ok", "No_error");
	}

	public SocialStatsResponse(String _mCode, String _mErrorMessage)
	{
		super(_mCode, _mErrorMessage);
	}

	public void parseFromJson(JSONObject json) throws JSONException
	{
		// LOWER_CASE_WITH_UNDERSCORES maps a Java field such as fooBar to the JSON key foo_bar,
		// and JSON keys with no matching field are ignored; a new Gson is built on each call.
		// Until this runs, getSocialStats returns null.
		Gson GSON = new GsonBuilder().setFieldNamingPolicy(
				FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

		socialStats = GSON.fromJson(json.toString(), SocialStats.class);
	}

	public SocialStats getSocialStats()
	{
		return socialStats;
	}

}
