package ru.prirelix.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.robolectric.annotation.Config;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.ui.menu.MenuItem;

/**
 * The host's parts the market tests need besides {@link Host}: reaching the robot tab and finding a
 * view by its text. A tall screen
 * shows the whole robot list.
 */
@Config(qualifiers = "w400dp-h1000dp")
public abstract class MarketHost extends Host {

	/** Signs in, makes this device the main one and taps the "who wakes me" tab of the alarm screen. */
	protected Activity robotList(String phone, String password) throws Exception {
		final Activity alarms = signIn(phone, password);
		alarms.findViewById(R.id.button).performClick();
		waitFor(() -> ((ViewGroup) ((ViewGroup) alarms.findViewById(R.id.tpi_header)).getChildAt(0)).getChildCount() == 2);
		((ViewGroup) ((ViewGroup) alarms.findViewById(R.id.tpi_header)).getChildAt(0)).getChildAt(1).performClick();
		waitFor(() -> find(alarms, R.id.title, "Ежедневный гороскоп") != null);
		return alarms;
	}

	/** Taps the robot's row in the list and returns its page, once shown. */
	protected Activity robotPage(Activity list, String title) throws Exception {
		tapRow(find(list, R.id.title, title));
		final Activity page = open(nextStarted(list));
		waitFor(() -> find(page, R.id.desc, null) != null);
		return page;
	}

	/** The next started intent with this action (one for another app: a link, a share), once started. */
	protected Intent startedFor(final Activity a, final String action) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
				if (action.equals(i.getAction())) found[0] = i;
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the side menu row with this label and returns the screen it opens. */
	protected Activity fromMenu(Activity a, String label) throws Exception {
		ListView menu = (ListView) a.findViewById(R.id.left_menu).findViewById(android.R.id.list);
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i) instanceof MenuItem && label.equals(((MenuItem) menu.getItemAtPosition(i)).label)) {
				menu.performItemClick(null, i, i);
				return open(nextStarted(a));
			}
		}
		throw new AssertionError("no menu row " + label);
	}

	/**
	 * Android ends the process, and with it every receiver and loader, between two such runs; here
	 * the JVM stays. So the previous run's local broadcast manager (whose receivers are screens
	 * still registered) is dropped, and the loaders that wait out their 60 s download timeout give
	 * back their thread of the loaders' shared pool.
	 */
	@After
	public void endProcess() throws Exception {
		Field lbm = LocalBroadcastManager.class.getDeclaredField("mInstance");
		lbm.setAccessible(true);
		lbm.set(null, null);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("ModernAsyncTask #") && t.getState() == Thread.State.TIMED_WAITING) t.interrupt();
		}
		Thread.sleep(100);
	}

	/** The shown view with this id and text under the activity's window, or null. */
	protected static View find(Activity a, int id, String text) {
		return find(a.getWindow().getDecorView(), id, text);
	}

	protected static View find(View v, int id, String text) {
		if (!v.isShown()) return null;
		if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), id, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** The list row holding this view. */
	protected static View row(View v) {
		while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
		return v;
	}

	/** Taps the list row holding this view. */
	protected static void tapRow(View v) {
		View r = row(v);
		ListView list = (ListView) r.getParent();
		int pos = list.getPositionForView(r);
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
	}
}
