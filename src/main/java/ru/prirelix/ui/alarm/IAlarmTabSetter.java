/*
 * Lets a page ask its host to select the tab at an index.
 */
package ru.prirelix.ui.alarm;

public interface IAlarmTabSetter {

    void setTabIndex(int index);
}
