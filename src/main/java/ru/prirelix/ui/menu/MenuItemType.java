package ru.prirelix.ui.menu;

/**
 * Each value selects its own row layout in MenuItemAdapter and must have a case there.
 */
public enum MenuItemType {
    ACTIVITY,        // each item in list is an activity
    PROFILE,
    EMPTY,           // to keep indentation between items and top and bottom
    SEPARATOR,       // to separate one or more entries
    PAYMENT_STATUS,
    BANNER;
}
