/*
 * Kinds of media the code handles: recordings and robot sounds.
 */
package ru.prirelix.enu;

public enum MediaType {
    RECORD,
    ROBOT_PREVIEW,
    ROBOT_ALARM,
    ROBOT_RINGTONE
}
