/*
 * Builds the fixed lower part of the drawer: screen entries in three groups, with SEPARATOR rows
 * between entries and EMPTY rows as spacers between groups. Two stored values change the result:
 * the live-only preference picks which sleepy identifier is used, and the developer check appends
 * a spacer and one extra entry at the end. A fresh list is returned on each call, and
 * LeftMenuFragment appends it after its own rows.
 */
package ru.prirelix.ui.menu;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.util.Preferences;

public class MenuHelper {
    public static List<MenuItem> getMenuItems(Activity activity) {
        List<MenuItem> menu = new ArrayList<>();
        Preferences p = new Preferences(activity);

        /*
         * Новое
         */
        menu.add(new MenuItem(MenuItemIdentifier.ALARMS, activity.getString(R.string.tabAlarm), R.drawable.alarm, MenuItemType.ACTIVITY));
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        // The same preference is checked again in LeftMenuFragment.openMenuItem, which remaps a
        // SLEEPY row at click time if the preference changed after this list was built.
        if (p.isOnlyLive()) {
            menu.add(new MenuItem(MenuItemIdentifier.SLEEPY_CUSTOM, activity.getString(R.string.tabSleepy), R.drawable.alarm, MenuItemType.ACTIVITY));
        } else {
            menu.add(new MenuItem(MenuItemIdentifier.SLEEPY, activity.getString(R.string.tabSleepy), R.drawable.alarm, MenuItemType.ACTIVITY));
        }
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.TOP, activity.getString(R.string.tabTop), R.drawable.alarm, MenuItemType.ACTIVITY));

        /*
         * Списки записей
         */
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemType.EMPTY));
        menu.add(new MenuItem(MenuItemIdentifier.RECORDS_MY, activity.getString(R.string.records_switcher_my), R.drawable.alarm, MenuItemType.ACTIVITY));
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.RECORDS_BEST, activity.getString(R.string.records_switcher_best), R.drawable.alarm, MenuItemType.ACTIVITY));
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.RECORDS_FAVORITES, activity.getString(R.string.records_switcher_favorites), R.drawable.alarm, MenuItemType.ACTIVITY));

        /*
         * Дополнительно
         */
        menu.add(new MenuItem(MenuItemType.EMPTY));
        // These last rows use the five-argument constructor to set the half-white text color; the
        // rows above keep the default of -1.
        menu.add(new MenuItem(MenuItemIdentifier.HELP, activity.getString(R.string.menu_help), R.drawable.alarm, MenuItemType.ACTIVITY, R.color.drawer_half_white));
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.SETTINGS, activity.getString(R.string.menu_settings), R.drawable.alarm, MenuItemType.ACTIVITY, R.color.drawer_half_white));
        menu.add(new MenuItem(MenuItemType.SEPARATOR));
        menu.add(new MenuItem(MenuItemIdentifier.QUIT, activity.getString(R.string.logout), R.drawable.alarm, MenuItemType.ACTIVITY, R.color.drawer_half_white));
        if (isDeveloper(activity)) {
            menu.add(new MenuItem(MenuItemType.EMPTY));
            menu.add(new MenuItem(MenuItemIdentifier.DEVELOPER, activity.getString(R.string.developer), R.drawable.alarm, MenuItemType.ACTIVITY, R.color.drawer_half_white));
        }

        return menu;
    }

    public static boolean isDeveloper(Context context) {
        List<Integer> developerIds = new ArrayList<Integer>(Arrays.asList(809018, 776020, 482953, 1, 256, 297, 406857, 157530, 948172, 421060, 911103, 311684, 413957));
        Preferences p = new Preferences(context);
        // With no stored profile the result is false; otherwise the profile id must appear in the
        // fixed list above. getProfile is read twice, once for the null test and once for the id.
        return p.getProfile() != null && developerIds.contains(p.getProfile().getId());
    }
}
