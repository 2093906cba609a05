/*
 * Requests a page of records filtered by type, period, show and rating, and turns the result items
 * into a RecordResponse. beforeRun sends the current time and every filter and paging field, and
 * adds order and user_id only when they are set. handleJSON checks success, then count, then items
 * before it builds a response; if any check fails, it returns the default-constructed one.
 */
package ru.prirelix.api.record;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Record;
import ru.prirelix.api.response.RecordResponse;
import ru.prirelix.util.StringUtils;

public class RecordsListCommand extends APICommand<RecordResponse> {
	private String _type;
	private String _period;
	private String _show;
	private int _rating;
	private int _offset;
	private int _limit;
	private int userId;
	private String order;

	/**
	 * With these defaults the command asks for the first 10 "best" records, with period "all",
	 * show "all" and rating 0; order and userId stay unset.
	 */
	public RecordsListCommand(Activity activity) {
		super(activity);
		this.mCommandUrl = "/records/list";
		this._type = "best";
		this._period = "all";
		this._show = "all";
		this._rating = 0;
		this._offset = 0;
		this._limit = 10;
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("now", mApi.getNowTime());
		mCommandParams.put("type", _type);
		mCommandParams.put("period", _period);
		mCommandParams.put("show", _show);
		mCommandParams.put("rating", _rating);
		mCommandParams.put("offset", _offset);
		mCommandParams.put("limit", _limit);
		// order is added only when StringUtils.isNotEmpty accepts it; otherwise the key is left
		// out.
		if (StringUtils.isNotEmpty(order)) {
			mCommandParams.put("order", order);
		}
		// A userId of 0, which is the default, or a negative value leaves user_id out of the
		// request.
		if (userId > 0) {
			mCommandParams.put("user_id", userId);
		}
	}

	@Override
	protected RecordResponse handleJSON(JSONObject json) throws JSONException {
		RecordResponse rr = new RecordResponse();

		boolean success = json.getBoolean("success");
		if (success) {
			JSONObject result = json.getJSONObject("result");
			// Even when success is true, a missing count, a count of 0 or less, or a missing items
			// array falls through to the default response.
			if (result.has("count")) {
				int cnt = result.getInt("count");
				if (cnt > 0) {
					if (result.has("items")) {
						JSONArray items = result.getJSONArray("items");

						List<Record> list = new ArrayList<Record>();
						// Converts each item in array order; for example, an items array of 3
						// objects gives a 3-element Record array.
						for (int i = 0; i < items.length(); i++) {
							JSONObject itemJson = items.getJSONObject(i);
							Record r = RecordResponse.recordFromJson(itemJson);
							list.add(r);
						}
						rr = new RecordResponse("ok", "No_error", 
								list.toArray(new Record[list.size()]));
						// setRequestCount is called only when request_count is present and not
						// JSON null.
						if (result.has("request_count") && !result.isNull("request_count")) {
							rr.setRequestCount(result.getInt("request_count"));							
						}
						if (result.has("count") && !result.isNull("count")) {
							rr.setCount(result.getInt("count"));							
						}
						// _type is read when the response is handled, not copied when the request
						// is built.
						rr.getExtra().putString("filter", _type);
					}
					// TODO: обрабатывать ошибки
				}
			}
		}

		return rr;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getOrder() {
		return this.order;
	}

	public void setType(String _type) {
		this._type = _type;
	}

	public void setPeriod(String _period) {
		this._period = _period;
	}

	public void setShow(String _show) {
		this._show = _show;
	}

	public void setRating(int _rating) {
		this._rating = _rating;
	}

	public void setOffset(int _offset) {
		this._offset = _offset;
	}

	public void setLimit(int _limit) {
		this._limit = _limit;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
