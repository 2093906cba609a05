package ru.prirelix.records;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.api.domain.Record;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.ItemListFragment;
import ru.prirelix.ui.menu.LeftMenuFragment;
import ru.prirelix.ui.menu.MenuItem;
import ru.prirelix.ui.menu.MenuItemType;

/** The host for the record tests: a person signs in, opens side menu rows, tabs and list rows. */
public abstract class RecordsHost extends Host {

	/** Taps the side menu row of this id on a screen with the drawer; returns the screen it opens. */
	protected Activity openDrawerRow(Activity screen, MenuItemIdentifier row) throws Exception {
		ListView list = drawer(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && ((MenuItem) item).id == row) {
				list.performItemClick(null, i, i);
				return open(nextStarted(screen));
			}
		}
		throw new AssertionError("no side menu row " + row);
	}

	/** Taps the payment status row of the side menu; returns the payment screen. */
	protected Activity openPaymentScreen(Activity screen) throws Exception {
		ListView list = drawer(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && ((MenuItem) item).type == MenuItemType.PAYMENT_STATUS) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.inner_layout).performClick();
				return open(nextStarted(screen));
			}
		}
		throw new AssertionError("no payment row");
	}

	protected static ListView drawer(Activity screen) {
		return ((LeftMenuFragment) ((FragmentActivity) screen).getSupportFragmentManager()
				.findFragmentById(R.id.left_menu)).getListView();
	}

	/** Taps tab number i of a screen with tabs (TabPageIndicator over the pager). */
	protected void tapTab(Activity screen, int i) {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.tpi_header)).getChildAt(0);
		tabs.getChildAt(i).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the pager scrolls to the page
	}

	/** The record list the screen shows (on a screen with tabs, the selected tab's). */
	protected static ListView list(Activity screen) {
		View pager = screen.findViewById(R.id.vp_pages);
		if (pager instanceof android.support.v4.view.ViewPager) {
			return ((ItemListFragment<?>) ((FragmentProvider) ((android.support.v4.view.ViewPager) pager).getAdapter())
					.getSelected()).getListView();
		}
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** Ids of the records a list shows, top to bottom. */
	protected static List<Integer> ids(ListView list) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Record) ids.add(((Record) item).getId());
		}
		return ids;
	}

	/** Waits until the screen's list shows these records, in this order. */
	protected ListView waitForRecords(final Activity screen, Integer... expected) throws Exception {
		final List<Integer> want = Arrays.asList(expected);
		waitFor(() -> list(screen) != null && ids(list(screen)).equals(want));
		return list(screen);
	}

	/** The options menu the screen shows now (as the action bar builds it). */
	protected static Menu menu(Activity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Taps an options menu item, which must be shown. */
	protected void tapMenu(Activity screen, int id) {
		android.view.MenuItem item = menu(screen).findItem(id);
		if (!item.isVisible()) throw new AssertionError("menu item not shown: " + item.getTitle());
		screen.onOptionsItemSelected(item);
		idle();
	}

	/** Taps the row of this record; returns the screen it opens. */
	protected Activity openRecord(Activity screen, int id) throws Exception {
		ListView list = list(screen);
		int position = ids(list).indexOf(id);
		list.performItemClick(null, position + list.getHeaderViewsCount(), position);
		return open(nextStarted(screen));
	}
}
