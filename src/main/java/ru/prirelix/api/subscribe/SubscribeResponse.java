/*
 * Holds the outcome of a subscribe or unsubscribe call: time left, the subscription's datetime
 * string and whether it is subscribed, on top of the inherited code, message and success flag. It
 * can pass between Android components as a Parcelable, where CREATOR rebuilds it through the
 * Parcel constructor, or be Java-serialized.
 */
package ru.prirelix.api.subscribe;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Date;

import ru.prirelix.api.response.Response;

public class SubscribeResponse extends Response implements Parcelable, Serializable {

    /**
     * createFromParcel delegates to the Parcel constructor, so the read order is kept in one
     * place.
     */
    public static final Parcelable.Creator<SubscribeResponse> CREATOR
            = new Parcelable.Creator<SubscribeResponse>() {
        public SubscribeResponse createFromParcel(Parcel in) {
            return new SubscribeResponse(in);
        }

        public SubscribeResponse[] newArray(int size) {
            return new SubscribeResponse[size];
        }
    };

    private int timeLeft;
    private String datetime;
    private boolean subscribed;
    private Date date;

    public SubscribeResponse(String _mCode, String _mErrorMessage) {
        super(_mCode, _mErrorMessage);
    }

    public int getTimeLeft() {
        return timeLeft;
    }

    public void setTimeLeft(int timeLeft) {
        this.timeLeft = timeLeft;
    }

    public String getDatetime() {
        return datetime;
    }

    /**
     * Returns the datetime string's hash, or -1 when datetime is null, so two responses with the
     * same datetime give equal values.
     */
    public int getHashCode(){
        if (datetime != null) {
            return datetime.hashCode();
        }
        return -1;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "SubscribeResponse{" +
                "timeLeft=" + timeLeft +
                ", datetime='" + datetime + '\'' +
                ", subscribed=" + subscribed +
                ", getHashCode()=" + getHashCode() +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Write order must match the Parcel constructor: int, string, string, then the inherited
        // code, message and success flag. date is not written, so it is null after unparceling.
        out.writeInt(timeLeft);
        out.writeString(datetime);
        // Booleans travel as strings: "true" or "false" is written and Boolean.parseBoolean reads
        // it back, and any other or null string reads as false.
        out.writeString(Boolean.toString(subscribed));
        out.writeString(getCode());
        out.writeString(getErrorMessage());
        out.writeString(Boolean.toString(isSuccess()));
    }

    /**
     * Restores fields in the order writeToParcel wrote them; the inherited state is set through
     * setters after the superclass's no-argument constructor runs.
     */
    public SubscribeResponse(Parcel in) {
        this.timeLeft = in.readInt();
        this.datetime = in.readString();
        this.subscribed = Boolean.parseBoolean(in.readString());
        setCode(in.readString());
        setErrorMessage(in.readString());
        setSuccess(Boolean.parseBoolean(in.readString()));
    }
}
