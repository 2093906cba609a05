package ru.prirelix.domain;

import org.json.JSONException;
import org.json.JSONObject;

import ru.prirelix.enu.PushType;

/**
 * A notification push. The payload is {"title": ..., "alert": text, "bd": {"t": push type,
 * "tid": target id, "oid": object id, "uid": sender user id, "ts": unix seconds}}.
 */
public class PushData {
    private String title;
    private String text;
    private long timestamp;
    private PushType pushType;
    private int targetId;
    /**
     * -1 when the push names no object; a profile opened with -1 shows the sender instead.
     */
    private int objectId;
    private int fromUserId;

    public PushData(JSONObject fullJson) throws JSONException {
        title = fullJson.optString("title");
        text = fullJson.optString("alert");
        JSONObject bd = fullJson.getJSONObject("bd");
        pushType = PushType.getByLabel(bd.optString("t", null));
        targetId = bd.optInt("tid");
        objectId = bd.optInt("oid", -1);
        fromUserId = bd.optInt("uid");
        // A push without a time is shown as received now.
        timestamp = bd.has("ts") ? bd.getLong("ts") : System.currentTimeMillis() / 1000L;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * @return unix time in seconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    public PushType getPushType() {
        return pushType;
    }

    public void setPushType(PushType pushType) {
        this.pushType = pushType;
    }

    public int getTargetId() {
        return targetId;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getFromUserId() {
        return fromUserId;
    }

    public int getNotificationId() {
        return pushType.getNotificationId();
    }
}
