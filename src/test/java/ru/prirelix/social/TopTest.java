package ru.prirelix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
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
		final ItemListFragment<?> page = (ItemListFragment<?>) ((FragmentProvider) ((android.support.v4.view.ViewPager) top
				.findViewById(R.id.vp_pages)).getAdapter()).getSelected();
		waitFor(() -> page.getListView().getCount() > 1);
		return page.getListView();
	}

	/** Last week's winner heads the week tab; tapping a person opens that person's profile. */
	@Test
	public void weekTopShowsLastWeeksWinnerAndOpensTappedPerson() throws Exception {
		Activity top = drawer(signIn("79990000001", "1111"), MenuItemIdentifier.TOP);
		assertEquals(TopActivity.class, top.getClass());
		final ListView list = tab(top, 1);
		waitFor(() -> texts(list).contains("Лучший будист прошлой недели\ng\nОльга\n"));
		assertTrue(texts(list), texts(list).contains("#1\nАлексей\nРазбудил(а): 2\n"));
		assertTrue(texts(list), texts(list).contains("#2\nМария\nРазбудил(а): 1\n"));

		int row = 1;
		while (!(list.getItemAtPosition(row) instanceof TopPerson) || !"Мария".equals(((TopPerson) list.getItemAtPosition(row)).getName())) row++;
		list.performItemClick(list.getChildAt(row), row, row);
		final Activity profile = follow(top);
		assertEquals(ProfileActivity.class, profile.getClass());
		waitFor(() -> texts(profile.getWindow().getDecorView()).contains("Хочет проснуться"));
		assertEquals("Мария", ((AppCompatActivity) profile).getSupportActionBar().getTitle().toString());
	}

	/** Without anyone ranked yesterday, the day tab shows no winner but today's places. */
	@Test
	public void dayTopWithoutYesterdaysWinnerHidesTheWinner() throws Exception {
		Activity top = drawer(signIn("79990000001", "1111"), MenuItemIdentifier.TOP);
		ListView list = tab(top, 0);
		Thread.sleep(300);
		idle();
		assertFalse(texts(list), texts(list).contains("Лучший будист"));
		assertTrue(texts(list), texts(list).contains("#1\nАлексей\nРазбудил(а): 1\n"));
	}
}
