/*
 * Robolectric tests of the ranking screen opened from the drawer. tab() taps a header tab, finds
 * the page the pager now shows and waits until that page's list holds more than one row; the tests
 * then read the list's text. On the week tab, a ranking row opens the tapped person's profile. On
 * the day tab, with no winner yesterday, the winner block stays hidden.
 */
package ru.prirelix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.api.top.TopPerson;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.FragmentProvider;
import ru.prirelix.ui.ItemListFragment;
import ru.prirelix.ui.profile.ProfileActivity;
import ru.prirelix.ui.top.TopActivity;

public class TopTest extends SocialHost {

	/** Opens the top from the drawer and switches to the tab a person taps (0 day, 1 week, 2 month). */
	private ListView tab(Activity top, int tab) throws Exception {
		ViewGroup tabs = (ViewGroup) ((ViewGroup) top.findViewById(R.id.tpi_header)).getChildAt(0);
		tabs.getChildAt(tab).performClick();
		idle();
		final ItemListFragment<?> page = (ItemListFragment<?>) ((FragmentProvider) ((ViewPager) top
				.findViewById(R.id.vp_pages)).getAdapter()).getSelected();
		// The winner block is itself a row of this list (the day test finds it there), so more
		// than one row means ranked people have arrived.
		waitFor(() -> page.getListView().getCount() > 1);
		return page.getListView();
	}

	/** Last week's winner heads the week tab; tapping a person opens that person's profile. */
	@Test
	public void weekTopShowsLastWeeksWinnerAndOpensTappedPerson() throws Exception {
		Activity top = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.TOP);
		assertEquals(TopActivity.class, top.getClass());
		final ListView list = tab(top, 1);
		waitFor(() -> texts(list).contains("Лучший будист прошлой недели\ng\nОльга\n"));
		assertTrue(texts(list), texts(list).contains("#1\nАлексей\nРазбудил(а): 2\n"));
		assertTrue(texts(list), texts(list).contains("#2\nМария\nРазбудил(а): 1\n"));

		// Position 0 is the winner block, 1 is Алексей and 2 is Мария, as the ranks checked above
		// show.
		int row = 2;
		assertEquals("Мария", ((TopPerson) list.getItemAtPosition(row)).getName());
		// getChildAt counts visible views, so it matches position 2 only while the list is at its
		// top.
		list.performItemClick(list.getChildAt(row), row, row);
		Activity profile = follow(top);
		assertEquals(ProfileActivity.class, profile.getClass());
		waitForTexts(profile, "Хочет проснуться");
		assertEquals("Мария", ((AppCompatActivity) profile).getSupportActionBar().getTitle().toString());
	}

	/** Without anyone ranked yesterday, the day tab shows no winner but today's places. */
	@Test
	public void dayTopWithoutYesterdaysWinnerHidesTheWinner() throws Exception {
		Activity top = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.TOP);
		final ListView list = tab(top, 0);
		final TextView winnerText = (TextView) list.findViewById(R.id.winner_text);
		// The heading text is set even though there is no winner; the layout holding the winner
		// stays hidden.
		waitFor(() -> winnerText.getText().toString().equals("Лучший будист вчерашнего дня"));
		assertFalse(list.findViewById(R.id.winner_layout).isShown());
		assertTrue(texts(list), texts(list).contains("#1\nАлексей\nРазбудил(а): 1\n"));
	}
}
