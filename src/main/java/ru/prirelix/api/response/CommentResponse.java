/*
 * Holds comments from a server reply and builds Comment trees from JSON. commentFromJson reads one
 * comment, fills its formatted date, then calls itself on each entry of sub_comments, so replies
 * nest to any depth. The caller collects the top-level results into the array it passes to the
 * constructor.
 */
package ru.prirelix.api.response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.api.domain.Comment;
import ru.prirelix.util.DateHelper;

public class CommentResponse extends Response {
	
	private Comment[] _comments;

	public CommentResponse(String _mCode, String _mErrorMessage, Comment[] comments) {
		super(_mCode, _mErrorMessage);
		this._comments = comments;
	}
	
	public CommentResponse() {
		super("ok", "No_error");
		// Uses an empty array rather than null, so getComments returns a non-null array for this
		// constructor.
		this._comments = new Comment[0];
	}
	
	public List<Comment> getCommentsList() {
		return (_comments != null) ? new ArrayList<Comment>(Arrays.asList(_comments)) : new ArrayList<Comment>();
	}
	
	public Comment[] getComments() {
		return _comments;
	}
	public static Comment commentFromJson(JSONObject json)
			throws JSONException {
		Comment comment = new Comment();
		comment.setRoot(true);
		if (json.has("id") && !json.isNull("id")) {
			comment.setId(json.getInt("id"));
		}
		if (json.has("name") && !json.isNull("name")) {
			comment.setName(json.getString("name"));
		}
		if (json.has("sex") && !json.isNull("sex")) {
			comment.setSex(json.getInt("sex"));
		}
		if (json.has("has_avatar") && !json.isNull("has_avatar")) {
			comment.setHasAvatar(json.getBoolean("has_avatar"));
		}
		if (json.has("user_id") && !json.isNull("user_id")) {
			comment.setUserId(json.getInt("user_id"));
		}
		if (json.has("content") && !json.isNull("content")) {
			comment.setContent(json.getString("content"));
		}
		if (json.has("created") && !json.isNull("created")) {			
			comment.setCreated(json.getString("created"));
		}
        // Runs after created is read, since the formatted value is taken from getDate.
        comment.setDateFormatted(DateHelper.beatifyDate(comment.getDate()));
		if (json.has("sub_comments")) {
			JSONArray items = json.getJSONArray("sub_comments");
			for (int i = 0; i < items.length(); i++) {
				JSONObject itemObject = items.getJSONObject(i);
				Comment r = commentFromJson(itemObject);
				// The recursive call marks each comment as root, so children are reset to non-root
				// here; only the result of the top call stays root.
				r.setRoot(false);
				comment.getSubComments().add(r);
			}
		}
		return comment;
	}	
}
