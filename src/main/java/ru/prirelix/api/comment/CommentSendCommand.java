/*
 * Creates a comment on a record. The setters fill in the record id, text and UTC offset, beforeRun
 * packs them into the request parameters, and handleJSON wraps the created comment from the reply
 * in a CommentResponse.
 */
package ru.prirelix.api.comment;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.APICommand;
import ru.prirelix.api.domain.Comment;
import ru.prirelix.api.response.CommentResponse;

public class CommentSendCommand extends APICommand<CommentResponse> {

	private int _record_id;
	private String _content;
	private String _utc_offset;

	public CommentSendCommand(Activity activity) {
		super(activity);
		mCommandUrl = "/records/comment/create";
		// If a setter is not called, these defaults of 0 and empty strings are sent as they are.
		_record_id = 0;
		_content = "";
		_utc_offset = "";
	}

	@Override
	protected void beforeRun() throws JSONException {
		mCommandParams = new JSONObject();
		mCommandParams.put("record_id", _record_id);
		mCommandParams.put("content", _content);
		mCommandParams.put("utc_offset", _utc_offset);
	}

	@Override
	protected CommentResponse handleJSON(JSONObject object) throws JSONException {
		// A reply whose success is false returns this empty CommentResponse instead of throwing.
		CommentResponse rr = new CommentResponse();
		if (object.getBoolean("success")) {
            JSONObject json = object.getJSONObject("result");
            List<Comment> comments = new ArrayList<Comment>();
            // The result is a single comment object, so on success the array given to the response
            // holds exactly one element.
            Comment r = CommentResponse.commentFromJson(json);
            comments.add(r);
			rr = new CommentResponse("ok", "No_error", comments.toArray(new Comment[comments.size()]));
		}
		return rr;
	}

	// SETTERS

	public void setRecordId(int _record_id) {
		this._record_id = _record_id;
	}

	public void setContent(String _content) {
		this._content = _content;
	}

	public void setUtcOffset(String _utc_offset) {
		this._utc_offset = _utc_offset;
	}
	
}
