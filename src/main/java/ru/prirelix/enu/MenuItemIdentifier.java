/*
 * Describes each navigation menu entry by a label, an icon font symbol and the activity class to
 * open. getByLabel turns a stored label back into an entry, and the caller reads the icon symbol
 * and activity class from the constant it gets. Labels equal the constant names and are unique,
 * but several entries share an icon symbol or an activity class, so only the label identifies an
 * entry.
 */
package ru.prirelix.enu;

import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.developer.DeveloperActivity;
import ru.prirelix.ui.help.HelpActivity;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.ui.profile.ProfileActivity;
import ru.prirelix.ui.records.BestRecordsListActivity;
import ru.prirelix.ui.records.FavoriteRecordsListActivity;
import ru.prirelix.ui.records.MyRecordsListActivity;
import ru.prirelix.ui.records.RecordsListActivity;
import ru.prirelix.ui.settings.SettingsActivity;
import ru.prirelix.ui.sleepy.SleepyCustomActivity;
import ru.prirelix.ui.sleepy.SleepyListActivity;
import ru.prirelix.ui.top.TopActivity;

public enum MenuItemIdentifier implements IEnum {
    /**
     * PROFILE and PAYMENT carry an empty icon symbol, so code that draws the icon must allow an
     * empty string.
     */
    PROFILE("PROFILE", "", ProfileActivity.class),
    PAYMENT("PAYMENT", "", PaymentStatusActivity.class),
    ALARMS("ALARMS", "8", AlarmActivity.class),
    ALARMS_OLD("ALARMS_OLD", "8", AlarmActivity.class),
    SLEEPY("SLEEPY", "3", SleepyListActivity.class),
    SLEEPY_CUSTOM("SLEEPY_CUSTOM", "3", SleepyCustomActivity.class),
    SLEEPY_OLD("SLEEPY_OLD", "3", SleepyListActivity.class),
    TOP("TOP", ";", TopActivity.class),
    RECORDS_MY("RECORDS_MY", "1", MyRecordsListActivity.class),
    RECORDS_BEST("RECORDS_BEST", ";", BestRecordsListActivity.class),
    RECORDS_CASTING("RECORDS_CASTING", "2", RecordsListActivity.class),
    RECORDS_FAVORITES("RECORDS_FAVORITES", "7", FavoriteRecordsListActivity.class),
    HELP("HELP", ":", HelpActivity.class),
    SETTINGS("SETTINGS", "9", SettingsActivity.class),
    QUIT("QUIT", "R", HelpActivity.class),
    DEVELOPER("DEVELOPER", "H", DeveloperActivity.class);

    private final String label;
    /**
     * Holds a single character taken from an icon font, not readable text; entries in the same
     * group reuse it, for example all three sleepy entries share one symbol.
     */
    private final String iconFontSymbol;
    /**
     * Raw Class of the screen to open; ALARMS and ALARMS_OLD share one activity, as do SLEEPY and
     * SLEEPY_OLD, so the class alone cannot tell which item was picked.
     */
    private final Class activityClass;

    private MenuItemIdentifier(String label, final String iconFontSymbol, final Class activityClass) {
        this.label = label;
        this.iconFontSymbol = iconFontSymbol;
        this.activityClass = activityClass;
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

    public String getIconFontSymbol() {
        return iconFontSymbol;
    }

    /**
     * Exact, case-sensitive match on the label; null or an unknown label returns null rather than
     * a default entry.
     */
    public static MenuItemIdentifier getByLabel(String label) {
        for (MenuItemIdentifier menuItemIdentifier : MenuItemIdentifier.values()) {
            if (menuItemIdentifier.getLabel().equals(label)) {
                return menuItemIdentifier;
            }
        }
        return null;
    }
}
