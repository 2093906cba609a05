/*
 * Fetches one page of comments for a record. The setters change the record id, paging and sort
 * order, and beforeRun sends them together with the current time from mApi. handleJSON flattens
 * the returned comment tree into one array inside a CommentResponse.
 */
package ru.prirelix.api.comment;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Comment;
import ru.prirelix.api.response.CommentResponse;

public class CommentsListCommand extends APICommand<CommentResponse> {

	private int _record_id;
	private int _offset;
	private int _limit;
	private String _direct;
	private String _sort;

	public CommentsListCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/comment/list";
		_record_id = 0;
		_offset = 0;
		// If no setter is called, the first ten comments are requested, ordered by creation time
		// with the newest first.
		_limit = 10;
		_direct = "desc";
		_sort = "created";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("now", mApi.getNowTime());
		mCommandParams.put("record_id", _record_id);
		mCommandParams.put("sort", _sort);
		mCommandParams.put("direct", _direct);
		mCommandParams.put("offset", _offset);
		mCommandParams.put("limit", _limit);
	}

	@Override
	protected CommentResponse handleJSON(JSONObject object) throws JSONException {
		CommentResponse rr = new CommentResponse();
		if (object.getBoolean("success")) {
			JSONObject json = object.getJSONObject("result");
			// A missing or zero count, or a missing items array, leaves the empty default response
			// in place.
			if (json.has("count") && json.getInt("count") > 0) {
				if (json.has("items")) {
					JSONArray items = json.getJSONArray("items");
					List<Comment> comments = new ArrayList<Comment>();
					Comment r;
					for (int i = 0; i < items.length(); i++) {
						r = CommentResponse.commentFromJson(items.getJSONObject(i));
						comments.add(r);
						// Each reply follows its parent in the array. For items A (with replies B
						// and C) and D, the result is A, B, C, D. Only one level of replies is
						// expanded.
						for (Comment subComment : r.getSubComments()) {
							comments.add(subComment);
						}
					}
					rr = new CommentResponse("ok", "No_error", comments.toArray(new Comment[comments.size()]));
				}
			}
		}
		return rr;
	}

	// SETTERS

	public void setRecordId(int _record_id) {
		this._record_id = _record_id;
	}

	public void setOffset(int _offset) {
		this._offset = _offset;
	}

	public void setLimit(int _limit) {
		this._limit = _limit;
	}

	public void setDirect(String _direct) {
		this._direct = _direct;
	}

	public void setSort(String _sort) {
		this._sort = _sort;
	}
}
