/*
 * A serializable comment with author fields, content, a created timestamp string and a list of
 * replies. getDate parses the created string through DateHelper. CommentsListCommand reads the
 * reply list to place each reply right after its parent.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.prirelix.util.DateHelper;

public class Comment implements Serializable {
	private int _id;
	private String _name;
	private int _sex;
	private Boolean _has_avatar;
	private int _user_id;
	private String _content;
	private String _created;
	/**
	 * A separately set string; nothing in this class derives it from _created.
	 */
	private String dateFormatted;
	
	/**
	 * A plain flag that is set independently of subComments.
	 */
	private boolean root;

	/**
	 * Starts as an empty list, so a comment with no replies iterates as empty. setSubComments
	 * stores the given list itself in place of this one.
	 */
	private List<Comment> subComments=new ArrayList<Comment>();

	public Date getDate() {
		return DateHelper.parse(getCreated());
	}
	
	public String getDateFormatted() {
		return dateFormatted;
	}

	public void setDateFormatted(String dateFormatted) {
		this.dateFormatted = dateFormatted;
	}

	public int getId() {
		return _id;
	}

	public void setId(int _id) {
		this._id = _id;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public int getSex() {
		return _sex;
	}

	public void setSex(int _sex) {
		this._sex = _sex;
	}

	public Boolean getHasAvatar() {
		return _has_avatar;
	}

	public void setHasAvatar(Boolean _has_avatar) {
		this._has_avatar = _has_avatar;
	}

	public int getUserId() {
		return _user_id;
	}

	public void setUserId(int _user_id) {
		this._user_id = _user_id;
	}

	public String getContent() {
		return _content;
	}

	public void setContent(String _content) {
		this._content = _content;
	}

	public String getCreated() {
		return _created;
	}

	public void setCreated(String _created) {
		this._created = _created;
	}

	public List<Comment> getSubComments() {
		return subComments;
	}

	public void setSubComments(List<Comment> subComments) {
		this.subComments = subComments;
	}

	public boolean isRoot() {
		return root;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}
}
