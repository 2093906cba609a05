/*
 * Stores the app's settings in one private SharedPreferences file named "preferences". Flags, ints
 * and strings are kept directly, enum values as their labels, and the module set, reminder set,
 * profile and notification settings as strings produced by ObjectSerializer. Every setter commits
 * through apply, and each enum getter falls back to a fixed default label when its key is absent.
 * The stored module set drives the feature checks, and showNotMainScreen combines it with the
 * robot transport, the main client value and the device's phone capability. clear wipes the file
 * but carries the side menu flag, unique identifier and main client value across, then stores a
 * fresh NotificationSettings.
 */
package ru.prirelix.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.subscribe.SubscribeResponse;
import ru.prirelix.domain.NotificationSettings;
import ru.prirelix.enu.BillingDebtStatus;
import ru.prirelix.enu.MainClient;
import ru.prirelix.enu.MenuItemIdentifier;

/**
 * Менеджер для работы с настройками.
 */
public class Preferences {

    private final String MY_REQUESTS_COUNT = "my.requests.count";

    /**
     * The push token lives under the key "user.name", so renaming this string would lose tokens
     * already saved.
     */
    private final String PUSH_TOKEN = "user.name";

    private final String UNIQUE_IDENTIFIER = "unique.identifier";

    private final String CURRENT_DRAWER_ROW = "current_drawer_row";

    private final String MODULES_LIST = "modules.list";

    private final String REMINDER_LIST = "reminder.list";

    private final String PROFILE = "profile";

    private final String NOTIFICATIONS = "notifications";

    private final String BILLING_DEBT_STATUS = "billing.debt.status";

    private final String SIDE_MENU_IS_SHOWN = "side_menu_is_shown";

    private final String MAIN_CLIENT = "main_client";

    private final String MAIN_CLIENT_NAME = "main_client_name";
    
    private final String ROBOT_TRANSPORT = "robot_transport";

    /**
     * This key holds the value returned by showAddPhone itself: true means show, and an absent key
     * also reads as show.
     */
    private final String ADD_PHONE_NOT_SHOW = "add_phone_not_show";

    /**
     * Package-private handle opened once in the constructor; all reads and writes of this class go
     * through it.
     */
    SharedPreferences preferences;

    public Preferences(final Context context) {
        preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Флаг показа вводной заставки.
     * @return true - уже показывалась, false - нет
     */
    public boolean wasIntroSplashShown() {
        // One-way flag: setWasIntroSplashShown only ever writes true, so only clear brings it back
        // to false.
        return preferences.getBoolean("was_intro_shown", false);
    }

    public void setWasIntroSplashShown() {
        preferences.edit().putBoolean("was_intro_shown", true).commit();
    }

    /**
     * Флаг показа заставки первого будильника.
     */
    public boolean wasFirstAlarmSplashShown() {
        return preferences.getBoolean("was_first_alarm_splash_shown", false);
    }

    public void setWasFirstAlarmSplashShown() {
        preferences.edit().putBoolean("was_first_alarm_splash_shown", true).commit();
    }

    public boolean showAddPhone() {
        return preferences.getBoolean(ADD_PHONE_NOT_SHOW, true);
    }

    public void setShowAddPhone(boolean addPhone) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(ADD_PHONE_NOT_SHOW, addPhone);
        apply(editor);
    }

    public boolean isMainClient() {
        return getMainClient() == MainClient.YES;
    }

    public boolean showNotMainScreen(Context context) {
        // Example: with no "disable_main_client" module, transport "push" and main client NO gives
        // true; with any other transport, main client UNDEFINED on a device with a phone radio
        // also gives true. Every other combination gives false.
        return !isDisableMainClient() && (
            ( isRobotTransportPush() && getMainClient() == MainClient.NO) || 
            (!isRobotTransportPush() && getMainClient() == MainClient.UNDEFINED && Utils.isPhoneAvailable(context))
        );
    }

    public MainClient getMainClient() {
        // A missing key reads as the UNDEFINED label, so a fresh install is neither YES nor NO.
        final String label = preferences.getString(MAIN_CLIENT, MainClient.UNDEFINED.getLabel());
        return MainClient.getByLabel(label);
    }

    public void setMainClient(final MainClient mainClient) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MAIN_CLIENT, mainClient.getLabel());
        apply(editor);
    }

    public boolean isSideMenuIsShown() {
        return preferences.getBoolean(SIDE_MENU_IS_SHOWN, false);
    }

    public void setSideMenuIsShown(final boolean shown) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SIDE_MENU_IS_SHOWN, shown);
        apply(editor);
    }

    public MenuItemIdentifier getCurrentDrawerRow() {
        final String currentRowLabel =
                preferences.getString(CURRENT_DRAWER_ROW, MenuItemIdentifier.ALARMS_OLD.getLabel());
        return MenuItemIdentifier.getByLabel(currentRowLabel);
    }

    public void setCurrentDrawerRow(final MenuItemIdentifier currentRow) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CURRENT_DRAWER_ROW, currentRow.getLabel());
        apply(editor);
    }

    public BillingDebtStatus getBillingDebtStatus() {
        final String label =
                preferences.getString(BILLING_DEBT_STATUS, BillingDebtStatus.NO.getLabel());
        return BillingDebtStatus.getByLabel(label);
    }

    public void setBillingDebtStatus(final BillingDebtStatus billingDebtStatus) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(BILLING_DEBT_STATUS, billingDebtStatus.getLabel());
        apply(editor);
    }

    public int getMyRequestsCount() {
        // Returns -1 when no count was ever stored, which keeps "unknown" apart from a stored
        // zero.
        return preferences.getInt(MY_REQUESTS_COUNT, -1);
    }

    public void setMyRequestsCount(final int myRequestsCount) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(MY_REQUESTS_COUNT, myRequestsCount);
        apply(editor);
    }

    public String getUniqueIdentifier() {
        return preferences.getString(UNIQUE_IDENTIFIER, "");
    }

    public void setUniqueIdentifier(final String uniqueIdentifier) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(UNIQUE_IDENTIFIER, uniqueIdentifier);
        apply(editor);
    }

    public String getPushToken() {
        return preferences.getString(PUSH_TOKEN, "");
    }

    public void setPushToken(final String pushToken) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PUSH_TOKEN, pushToken);
        apply(editor);
    }

    public String getMainClientName() {
        return preferences.getString(MAIN_CLIENT_NAME, "");
    }

    public void setMainClientName(final String mainClientName) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(MAIN_CLIENT_NAME, mainClientName);
        apply(editor);
    }
    
    public String getRobotTransport() {
        return preferences.getString(ROBOT_TRANSPORT, "");
    }
    
    public boolean isRobotTransportPush() {
        // The comparison ignores case, so "PUSH" counts; the empty default counts as not push.
        return "push".equalsIgnoreCase(getRobotTransport());
    }
    
    public void setRobotTransport(final String robotTransport) {
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(ROBOT_TRANSPORT, robotTransport);
        apply(editor);
    }

    public Set<String> getModules() {
        final String modules = preferences.getString(MODULES_LIST, "");
        // An empty or absent value means no modules; an IOException while decoding is logged and
        // also yields an empty set.
        if (StringUtils.isEmpty(modules)) {
            return Collections.emptySet();
        } else {
            try {
                return (Set<String>) ObjectSerializer.deserialize(modules);
            } catch (IOException e) {
                // Try to recover if exception thrown (we can just skip)
                LogUtils.d(Preferences.class.getName(), e);
                return Collections.emptySet();
            }
        }
    }

    public Set<SubscribeResponse> getReminders() {
        final String reminders = preferences.getString(REMINDER_LIST, "");
        if (StringUtils.isEmpty(reminders)) {
            return Collections.emptySet();
        }

        try {
            // Now is taken once, so every reminder is compared against the same instant.
            final Calendar calendar = Calendar.getInstance();
            final Set<SubscribeResponse> reminderSet = (Set<SubscribeResponse>) ObjectSerializer.deserialize(reminders);
            final Set<SubscribeResponse> freshReminders = new HashSet<SubscribeResponse>();
            for (final SubscribeResponse reminder : reminderSet) {
                final Calendar reminderDateCalendar = Calendar.getInstance();
                if (reminder.getDate() != null) {
                    reminderDateCalendar.setTime(reminder.getDate());
                }
                // Only reminders with a date strictly after now are kept. Example: a reminder
                // dated an hour ago, or one with no date, is logged and dropped. The filtered set
                // is returned, and what is stored is left unchanged.
                if (reminder.getDate() != null && calendar.before(reminderDateCalendar)) {
                    freshReminders.add(reminder);
                } else {
                    LogUtils.d(Preferences.class.getName(), "getReminders: skip item = " + reminder);
                }
            }
            return freshReminders;
        } catch (IOException e) {
            LogUtils.d(Preferences.class.getName(), e);
            return Collections.emptySet();
        }
    }

    public void setReminders(final Set<SubscribeResponse> reminders) {
        LogUtils.d(Preferences.class.getName(), "setReminders: " + reminders);
        final SharedPreferences.Editor editor = preferences.edit();
        try {
            // The set is copied into a HashSet before serializing. If serializing fails the key is
            // not touched, and the commit below leaves the old list in place.
            editor.putString(REMINDER_LIST, ObjectSerializer.serialize(new HashSet<SubscribeResponse>(reminders)));
        } catch (IOException e) {
            LogUtils.d(Preferences.class.getName(), e);
        }
        apply(editor);
    }

    public boolean isDisableMainClient() {
        final Set<String> modules = getModules();
        for (final String module : modules) {
            // The feature checks below each decode the whole module set again on every call, then
            // look for one exact, case-sensitive name.
            if (module.equals("disable_main_client")) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnlyLive() {
        final Set<String> modules = getModules();
        for (final String module : modules) {
            if (module.equals("only_live")) {
                return true;
            }
        }
        return false;
    }

    public boolean isOnlyLive3gAllowed() {
        final Set<String> modules = getModules();
        for (final String module : modules) {
            if (module.equals("only_live_allow_3g")) {
                return true;
            }
        }
        return false;
    }

    public void setModules(final Set<String> modules) {
        final SharedPreferences.Editor editor = preferences.edit();
        try {
            // Same copy-then-serialize pattern as setReminders; on an IOException the previous
            // module list stays stored.
            editor.putString(MODULES_LIST, ObjectSerializer.serialize(new HashSet(modules)));
        } catch (IOException e) {
            LogUtils.d(Preferences.class.getName(), e);
        }
        apply(editor);
    }

    public Profile getProfile() {
        final String profile = preferences.getString(PROFILE, "");
        if (StringUtils.isEmpty(profile)) {
            // A missing profile and one that fails to decode both come back as null, so callers
            // must handle null. Any exception is caught here, not only IOException.
            return null;
        } else {
            try {
                return (Profile) ObjectSerializer.deserialize(profile);
            } catch (Exception e) {
                // Try to recover if exception thrown (we can just skip)
                LogUtils.d(Preferences.class.getName(), e);
                return null;
            }
        }
    }

    public void setProfile(final Profile profile) {
        final SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString(PROFILE, ObjectSerializer.serialize(profile));
        } catch (IOException e) {
            LogUtils.d(Preferences.class.getName(), e);
        }
        apply(editor);
    }

    public NotificationSettings getNotificationSettings() {
        final String serialized = preferences.getString(NOTIFICATIONS, "");
        if (StringUtils.isEmpty(serialized)) {
            // Null means nothing is stored or decoding failed; clear always leaves a fresh default
            // object here.
            return null;
        } else {
            try {
                return (NotificationSettings) ObjectSerializer.deserialize(serialized);
            } catch (Exception e) {
                // Try to recover if exception thrown (we can just skip)
                LogUtils.d(Preferences.class.getName(), e);
                return null;
            }
        }
    }

    public void setNotificationSettings(final NotificationSettings notificationSettings) {
        final SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString(NOTIFICATIONS, ObjectSerializer.serialize(notificationSettings));
        } catch (IOException e) {
            LogUtils.d(Preferences.class.getName(), e);
        }
        apply(editor);
    }

    public void clear() {
        LogUtils.d(Preferences.class.getName(), "clear");

        // Сохраняем некоторые поля перед очисткой
        final boolean isSideMenuShown = isSideMenuIsShown();
        isOnlyLive();
        final MainClient old_mainClient = getMainClient();
        final String old_uniqueIdentifier = getUniqueIdentifier();

        final SharedPreferences.Editor editor = preferences.edit();
        // Removes every key, including the intro and first alarm splash flags, profile, modules
        // and reminders.
        editor.clear();
        apply(editor);

        // Восстанавливаем их
        setSideMenuIsShown(isSideMenuShown);
        setUniqueIdentifier(old_uniqueIdentifier);
        setMainClient(old_mainClient);
        setNotificationSettings(new NotificationSettings());
    }

    private void apply(final SharedPreferences.Editor editor) {
        // commit writes synchronously and returns only after the write; its success result is
        // ignored here.
        editor.commit();
    }
    
    /**
     * Builds a multi-line text of selected values for display or logging; it decodes the module
     * set and the profile each time it runs.
     */
    public String getDescription() {
        return
              "ROBOT_TRANSPORT = '" + getRobotTransport() + "'"
            + "\n"
            + "MAIN_CLIENT = '" + getMainClient() + "'"
            + "\n"
            + "PUSH_TOKEN = '" + getPushToken() + "'"
            + "\n"
            + "MODULES_LIST = '" + getModules() + "'"
            + "\n"
            + "PROFILE = '" + getProfile() + "'"
            + "\n"
            + "BILLING_DEBT_STATUS = '" + getBillingDebtStatus();
    }
}
