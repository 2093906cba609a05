/*
 * Holds one audio record and its metadata as a serializable bean with no constructor logic: the
 * audio reference, play and comment counts, rating, the caller's vote, favorite and complaint
 * flags, publish and record type strings, paid status, duration and a header. The two participants
 * are RecordPerson objects. isMyRecord matches a user id against them by id. The timestamp is kept
 * as a raw string that getDate parses on each call, separately from the preformatted dateFormatted
 * text. Until a setter runs, every field holds its Java default: zero, null or false.
 */
package ru.prirelix.api.domain;

import java.io.Serializable;
import java.util.Date;

import ru.prirelix.util.DateHelper;

public class Record implements Serializable {
    private int _id;
    private String _audio;
    private int _plays;
    private int _comments;
    /**
     * Raw timestamp text. It is parsed on every getDate call and nothing here derives
     * dateFormatted from it.
     */
    private String _datetime;
    private double _rating;
    private int _vote;
    /**
     * These are Boolean objects, so null means the value was never set and is distinct from false.
     * Unboxing a null into a boolean throws NullPointerException.
     */
    private Boolean _complaint;
    private Boolean _is_favorite;
    private String _publish_status;
    private String _record_type;
    /**
     * Both participants start null. isMyRecord needs _prirelix to be set, and needs _sleepy to be
     * set too whenever _prirelix does not match.
     */
    private RecordPerson _prirelix;
    private RecordPerson _sleepy;
	/**
	 * Not computed from isMyRecord. It stays false until a caller sets it.
	 */
	private boolean mIsForCurrentUser = false;
    private PaidStatus paidStatus;
    private String requestType;
    private int duration;
    private String dateFormatted;
    private String header;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /**
     * True when the user is either participant. Prirelix is checked first and a match skips sleepy,
     * but a null participant that is reached throws NullPointerException.
     */
    public boolean isMyRecord(int myUserId) {
        return getPrirelix().getId() == myUserId
            || getSleepy().getId() == myUserId;
    }

    public Date getDate() {
        // Passes the stored string to DateHelper on each call and returns nothing cached, so a
        // changed datetime takes effect at once.
        return DateHelper.parse(getDatetime());
    }

    public String getDateFormatted() {
        return dateFormatted;
    }

    public void setDateFormatted(String dateFormatted) {
        this.dateFormatted = dateFormatted;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public PaidStatus getPaidStatus() {
        return paidStatus;
    }

    public void setPaidStatus(PaidStatus paidStatus) {
        this.paidStatus = paidStatus;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public RecordPerson getPrirelix() {
        return _prirelix;
    }

    public void setPrirelix(RecordPerson _prirelix) {
        this._prirelix = _prirelix;
    }

    public RecordPerson getSleepy() {
        return _sleepy;
    }

    public void setSleepy(RecordPerson _sleepy) {
        this._sleepy = _sleepy;
    }

    public String getRecordType() {
        return _record_type;
    }

    public void setRecordType(String _record_type) {
        this._record_type = _record_type;
    }

    public String getPublishStatus() {
        return _publish_status;
    }

    public void setPublishStatus(String _publish_status) {
        this._publish_status = _publish_status;
    }

    public Boolean getIsFavorite() {
        return _is_favorite;
    }

    public void setIsFavorite(Boolean _is_favorite) {
        this._is_favorite = _is_favorite;
    }

    public Boolean getComplaint() {
        return _complaint;
    }

    public void setComplaint(Boolean _complaint) {
        this._complaint = _complaint;
    }

    public int getVote() {
        return _vote;
    }

    public void setVote(int _vote) {
        this._vote = _vote;
    }

    public double getRating() {
        return _rating;
    }

    public void setRating(double _rating) {
        this._rating = _rating;
    }

    public String getDatetime() {
        return _datetime;
    }

    public void setDatetime(String _datetime) {
        this._datetime = _datetime;
    }

    public int getComments() {
        return _comments;
    }

    public void setComments(int _comments) {
        this._comments = _comments;
    }

    public int getPlays() {
        return _plays;
    }

    public void setPlays(int _plays) {
        this._plays = _plays;
    }

    public String getAudio() {
        return _audio;
    }

    public void setAudio(String _audio) {
        this._audio = _audio;
    }

    public int getId() {
        return _id;
    }

    public void setId(int _id) {
        this._id = _id;
    }

	public boolean isForCurrentUser() {
		return mIsForCurrentUser;
	}

	public void setForCurrentUser(boolean isForCurrentUser) {
		mIsForCurrentUser = isForCurrentUser;
	}
}
