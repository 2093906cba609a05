package ru.prirelix.nav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;


import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.menu.MenuItem;
import ru.prirelix.ui.menu.MenuItemType;

/** The host's part for the navigation tests: the drawer as a person opens it, and a new start of the app. */
abstract class NavHost extends Host {

	/** Opens the root screen's drawer (LeftMenuFragment) and returns its list. */
	protected ListView openDrawer(Activity screen) throws Exception {
		((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return (ListView) screen.findViewById(R.id.left_menu).findViewById(android.R.id.list);
	}

	/** Position of the first row of this type (and identifier, if given), or -1. */
	protected static int position(ListView menu, MenuItemType type, MenuItemIdentifier id) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			MenuItem item = (MenuItem) menu.getAdapter().getItem(i);
			if (item.type == type && (id == null || item.id == id)) return i;
		}
		return -1;
	}

	/** The row as the list shows it. */
	protected static View row(ListView menu, int position) {
		return menu.getAdapter().getView(position, null, menu);
	}

	protected static void tap(ListView menu, int position) {
		menu.performItemClick(row(menu, position), position, position);
	}

	/** The app's process starts again (as after a reboot): the application's start-up work runs again. */
	protected void restartApp() throws Exception {
		app().onCreate();
		runServices();
	}
}
