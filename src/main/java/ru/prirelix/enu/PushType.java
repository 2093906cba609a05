/*
 * Ties each push message type string to the activity that handles it and a fixed notification id.
 * getByLabel turns the incoming type string into a constant, and the caller takes the activity
 * class and id from it. Several types share an activity, for example four go to RobotPushActivity,
 * and the ids follow no fixed rule against declaration order, so code should read
 * getNotificationId rather than ordinal().
 */
package ru.prirelix.enu;

import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.market.RobotActivity;
import ru.prirelix.ui.profile.ProfileActivity;
import ru.prirelix.ui.records.MarkRecordActivity;
import ru.prirelix.ui.records.RecordActivity;
import ru.prirelix.ui.robot.RobotPushActivity;

public enum PushType implements IEnum {
    NEW_COMMENT("new_comment", RecordActivity.class, 1),
    RECORD_PUBLIC_REQUEST("record_public_request", MarkRecordActivity.class, 2),
    RECORD_PUBLIC("record_public", RecordActivity.class, 3),
    RECORD_PUBLIC_BEST("record_public_best", RecordActivity.class, 4),
    FOLLOWER_NEW("follower_new", ProfileActivity.class, 5),
    ROBOT_PAGE("robot_page", RobotActivity.class, 6),
    ROBOT_LIST("robot_list", AlarmActivity.class, 8),
    RECORD_VOTE_REQUEST("record_vote_request", MarkRecordActivity.class, 7),
    ROBOT_ALARM("robot_alarm", RobotPushActivity.class, 100),
    ROBOT_ALARM_CANCEL("robot_alarm_cancel", RobotPushActivity.class, 101),
    ROBOT_PUSH_RESET("robot_push_reset", RobotPushActivity.class, 103),
    ROBOT_ALARM_SYNC("robot_alarm_sync", RobotPushActivity.class, 102);

    private final String label;
    private final Class activityClass;
    /**
     * The twelve ids are all distinct, so each type can keep its own notification; ROBOT_LIST uses
     * 8 while RECORD_VOTE_REQUEST, declared after it, uses 7.
     */
    private final int notificationId;

    private PushType(String label, final Class activityClass, final int notificationId) {
        this.label = label;
        this.activityClass = activityClass;
        this.notificationId = notificationId;
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public int getNotificationId() {
        return notificationId;
    }

    /**
     * Exact match on the type string; null or an unknown type returns null, so callers must handle
     * a push they cannot map.
     */
    public static PushType getByLabel(String label) {
        for (PushType pushType : PushType.values()) {
            if (pushType.getLabel().equals(label)) {
                return pushType;
            }
        }
        return null;
    }
}
