package ru.prirelix.domain;

import android.provider.Settings;

import java.io.Serializable;

/**
 * Which pushes are shown and how, kept in preferences. A new instance shows everything, vibrates
 * and uses the system notification sound.
 */
public class NotificationSettings implements Serializable {
    private boolean another = true;
    private boolean recordPublic = true;
    private boolean recordPublicRequest = true;
    private boolean newComment = true;
    private boolean vibrate = true;
    /**
     * Ringtone URI as text (Uri is not Serializable); empty or null means no custom sound.
     */
    private String ringtone = Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    public boolean isAnother() {
        return another;
    }

    public boolean isRecordPublic() {
        return recordPublic;
    }

    public boolean isRecordPublicRequest() {
        return recordPublicRequest;
    }

    public boolean isNewComment() {
        return newComment;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public String getRingtone() {
        return ringtone;
    }
}
