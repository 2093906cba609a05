package ru.prirelix.live;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.ui.menu.MenuItem;

/** The way to the sleepers for the live tests: their row in the drawer. */
abstract class Sleepers extends Host {

	/** Taps the drawer row that opens the sleepers and returns the screen it opens. */
	protected Activity sleepyFromDrawer(Activity screen) throws Exception {
		ListView list = ((ListFragment) ((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.left_menu)).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MenuItem && ((MenuItem) item).id != null && ((MenuItem) item).id.name().startsWith("SLEEPY")) {
				list.performItemClick(null, i, 0);
				return open(nextStarted(screen));
			}
		}
		throw new AssertionError("no sleepy row in the drawer");
	}
}
