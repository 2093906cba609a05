/*
 * Receives an alarm's requested on/off state from a list row's switch.
 */
package ru.prirelix.ui.alarm;

import ru.prirelix.api.domain.Alarm;

public interface IAlarmUpdater {

    void setState(Alarm alarm, boolean state);
}
