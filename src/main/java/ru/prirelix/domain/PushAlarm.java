package ru.prirelix.domain;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.enu.PushType;

/**
 * A robot alarm, from a server push or made locally by AlarmService. A server push has
 * {"bd": {"t": push type, "rid": robot id, "cid": content id, "aid": alarm id,
 * "link": content audio URL, "ct": content type, "ts": unix seconds}}.
 * Passed to BackgroundService as a Parcelable.
 */
public class PushAlarm implements Parcelable {

    public static final Parcelable.Creator<PushAlarm> CREATOR
            = new Parcelable.Creator<PushAlarm>() {
        public PushAlarm createFromParcel(Parcel in) {
            return new PushAlarm(in);
        }

        public PushAlarm[] newArray(int size) {
            return new PushAlarm[size];
        }
    };

    private PushType pushType;
    private String contentType;
    private int rid;
    private int cid;
    private int aid;
    private String contentLink;
    /**
     * Milliseconds.
     */
    private long timestamp;
    private boolean localPush;
    private boolean silentMode;

    public PushAlarm(PushType pushType, String contentType, int rid, int cid, int aid, long timestamp) {
        this.pushType = pushType;
        this.contentType = contentType;
        this.rid = rid;
        this.cid = cid;
        this.aid = aid;
        this.timestamp = timestamp;
    }

    public PushAlarm(JSONObject fullJson) throws JSONException {
        JSONObject bd = fullJson.getJSONObject("bd");
        pushType = PushType.getByLabel(bd.optString("t", null));
        contentType = bd.optString("ct", null);
        rid = bd.optInt("rid");
        cid = bd.optInt("cid");
        aid = bd.optInt("aid");
        // A push without a link makes BackgroundService ask the server for the content.
        contentLink = bd.isNull("link") ? null : bd.getString("link");
        timestamp = bd.has("ts") ? bd.getLong("ts") * 1000L : System.currentTimeMillis();
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    private PushAlarm(Parcel in) {
        pushType = PushType.getByLabel(in.readString());
        contentType = in.readString();
        rid = in.readInt();
        cid = in.readInt();
        aid = in.readInt();
        contentLink = in.readString();
        timestamp = in.readLong();
        localPush = in.readInt() == 1;
        silentMode = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pushType != null ? pushType.getLabel() : null);
        out.writeString(contentType);
        out.writeInt(rid);
        out.writeInt(cid);
        out.writeInt(aid);
        out.writeString(contentLink);
        out.writeLong(timestamp);
        out.writeInt(localPush ? 1 : 0);
        out.writeInt(silentMode ? 1 : 0);
    }

    public PushType getPushType() {
        return pushType;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public int getCid() {
        return cid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public int getAid() {
        return aid;
    }

    public String getContentLink() {
        return contentLink;
    }

    public void setContentLink(String contentLink) {
        this.contentLink = contentLink;
    }

    /**
     * True for alarms scheduled on the device rather than pushed by the server.
     */
    public boolean isLocalPush() {
        return localPush;
    }

    public void setLocalPush(boolean localPush) {
        this.localPush = localPush;
    }

    /**
     * True when the alarm only prepares content (downloads) and shows no screen.
     */
    public boolean isSilentMode() {
        return silentMode;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    @Override
    public String toString() {
        return "PushAlarm{pushType=" + pushType + ", contentType=" + contentType + ", rid=" + rid
                + ", cid=" + cid + ", aid=" + aid + ", contentLink=" + contentLink
                + ", timestamp=" + timestamp + ", localPush=" + localPush + ", silentMode=" + silentMode + '}';
    }
}
