/*
 * Carries a single count read from server JSON, defaulting to zero.
 */
package ru.prirelix.api.response;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCountResponse extends Response
{
	private int count = 0;

	public RequestCountResponse()
	{
		super("ok", "No_error");
	}

	public RequestCountResponse(String _mCode, String _mErrorMessage)
	{
		super(_mCode, _mErrorMessage);
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void parseFromJson(JSONObject json) throws JSONException
	{
		// A missing count key keeps the current value; a present but null or non-numeric value
		// throws JSONException.
		if (json.has("count"))
		{
			count = json.getInt("count");
		}
	}
}
