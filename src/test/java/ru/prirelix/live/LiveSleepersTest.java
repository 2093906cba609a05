package ru.prirelix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.api.domain.Sleepy;
import ru.prirelix.ui.ItemListFragment;
import ru.prirelix.ui.sleepy.SleepyListActivity;
import ru.prirelix.ui.sleepy.SleepyPagerAdapter;

/** Live sleepers: the drawer's "sleepy" row when the server's modules don't say only_live. */
public class LiveSleepersTest extends Sleepers {

	private static ItemListFragment<?> page(Activity a, int position) {
		SleepyPagerAdapter adapter = (SleepyPagerAdapter) ((android.support.v4.view.ViewPager) a.findViewById(R.id.vp_pages)).getAdapter();
		return (ItemListFragment<?>) adapter.getItem(position);
	}

	private static ListView tab(Activity a, int position) {
		return page(a, position).getListView();
	}

	/** Whether the three tabs' lists have no load on its way (a person reads them before tapping). */
	private static boolean loaded(Activity a) {
		for (int i = 0; i < 3; i++) if (page(a, i).getLoaderManager().hasRunningLoaders()) return false;
		return true;
	}

	private static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** Taps the first row of a tab and answers its dialog with the positive button; returns that button's text. */
	private String tapFirstAndConfirm(ListView list) throws Exception {
		list.performItemClick(null, 0, 0);
		AlertDialog d = shownDialog();
		String text = d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return text;
	}

	@Test
	public void counterPollsTabsPageAndTimesSubscribe() throws Exception {
		server.alarmAt("79990000003", 30);
		final Activity s = sleepyFromDrawer(signIn("79990000001", "1111"));
		assertTrue(s instanceof SleepyListActivity);
		final ListView hot = tab(s, 0), free = tab(s, 1), mine = tab(s, 2);
		// the tabs are loaded, and the first live answer is in (no one awake: the counters hide), so the next poll is queued
		waitFor(() -> count(hot) > 0 && count(free) > 0 && loaded(s) && s.findViewById(R.id.girls_count).getVisibility() == View.INVISIBLE);
		assertEquals(View.GONE, s.findViewById(R.id.live_sleepies_layout).getVisibility());

		// Someone's alarm rings: the next poll (15 s later) shows her in the awake counter.
		server.alarmAt("79990000002", -2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(() -> s.findViewById(R.id.live_sleepies_layout).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) s.findViewById(R.id.girls_count)).getText().toString());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.boys_count).getVisibility());

		// Subscribe to a free time: it moves from "free" to "mine".
		final Sleepy time = (Sleepy) free.getItemAtPosition(0);
		final int freeBefore = count(free);
		assertEquals(0, count(mine));
		assertEquals("Подписаться", tapFirstAndConfirm(free));
		waitFor(() -> count(mine) == 1 && count(free) == freeBefore - 1);
		assertEquals(time.getDate(), ((Sleepy) mine.getItemAtPosition(0)).getDate());

		// ... and unsubscribe from it in "mine".
		assertEquals("Отписаться", tapFirstAndConfirm(mine));
		waitFor(() -> count(mine) == 0 && count(free) == freeBefore);
	}

	@Test
	public void subscribeToLive() throws Exception {
		server.alarmAt("79990000002", -2);
		final Activity s = sleepyFromDrawer(signIn("79990000001", "1111"));
		waitFor(() -> s.findViewById(R.id.live_sleepies_layout).getVisibility() == View.VISIBLE);
		s.findViewById(R.id.live_sleepies_layout).performClick();
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "В течении нескольких минут вам поступит звонок.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
