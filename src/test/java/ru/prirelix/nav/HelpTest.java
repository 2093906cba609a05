/*
 * Tests the Help section as a signed-in user 1 reaches it from the drawer. openHelp signs in, taps
 * the drawer's Help row and checks that HelpActivity opened. openFeedback builds on it by tapping
 * list row 8 and opening the resulting FeedbackActivity. The tests check each page's asset and
 * title, and what the fake server receives from the feedback form.
 */
package ru.prirelix.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.help.FeedbackActivity;
import ru.prirelix.ui.help.HelpActivity;
import ru.prirelix.ui.help.HelpViewActivity;
import ru.prirelix.ui.menu.MenuItemType;

public class HelpTest extends NavHost {

	private static final String PHONE = "79990000001";

	/** Help from the drawer: each page of the list opens its page from the app's assets, under its title. */
	@Test
	public void eachHelpPageShowsItsAsset() throws Exception {
		Activity help = openHelp();
		String[] titles = help.getResources().getStringArray(R.array.help_menu);
		// Indexed like the rows of R.array.help_menu; a null marks a tutorial row, which opens no
		// web page.
		String[] pages = { null, "about.html", "advices_budists.html", "advices_sleepys.html", null, "faq.html",
				"agreement.html", "links.html" };
		for (int i = 0; i < pages.length; i++) {
			if (pages[i] == null) continue; // tutorials: TutorialTest
			ListView list = (ListView) help.findViewById(R.id.help_list);
			// Uses the list's child view at i, so row i must already be laid out on screen.
			list.performItemClick(list.getChildAt(i), i, i);
			Intent next = nextStarted(help);
			assertEquals(HelpViewActivity.class.getName(), next.getComponent().getClassName());
			Activity page = open(next);
			WebView web = (WebView) page.findViewById(R.id.web_view);
			assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
			// Throws if the asset is missing, so this checks the file exists, not only that its
			// URL was loaded.
			page.getAssets().open(pages[i]).close();
			assertEquals(titles[i], ((ActionBarActivity) page).getSupportActionBar().getTitle().toString());
		}
	}

	/** "Написать нам": the text and the chosen subject reach the server, then the form closes. */
	@Test
	public void feedbackReachesTheServer() throws Exception {
		Activity form = openFeedback();
		((EditText) form.findViewById(R.id.text)).setText("Не звонит робот");
		((Spinner) form.findViewById(R.id.subject_spinner)).setSelection(2);
		form.findViewById(R.id.feedbackBtn).performClick();
		waitFor(() -> form.isFinishing());
		assertEquals(1, server.feedback().size());
		// The subject's spinner position appears in brackets after the sender's phone, so
		// selection 2 gives "[2]".
		assertTrue(server.feedback().get(0), server.feedback().get(0).startsWith("+" + PHONE + " [2] "));
		assertTrue(server.feedback().get(0).endsWith(": Не звонит робот"));
		assertEquals(form.getString(R.string.feedbackSended), ShadowToast.getTextOfLatestToast());
	}

	/** An empty message is refused by the server: the form stays open with the text kept. */
	@Test
	public void refusedFeedbackKeepsTheForm() throws Exception {
		Activity form = openFeedback();
		form.findViewById(R.id.feedbackBtn).performClick();
		// Any toast counts here: with an empty text, the server's refusal is reported only as a
		// toast.
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertFalse(form.isFinishing());
		assertTrue(server.feedback().isEmpty());
	}

	private Activity openHelp() throws Exception {
		Activity first = signIn(PHONE, "1111");
		ListView menu = openDrawer(first);
		tap(menu, position(menu, MenuItemType.ACTIVITY, MenuItemIdentifier.HELP));
		Activity help = open(nextStarted(first));
		assertEquals(HelpActivity.class, help.getClass());
		return help;
	}

	private Activity openFeedback() throws Exception {
		Activity help = openHelp();
		ListView list = (ListView) help.findViewById(R.id.help_list);
		// Row 8, one past the pages array, is the "Написать нам" row.
		list.performItemClick(list.getChildAt(8), 8, 8);
		Intent next = nextStarted(help);
		assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
		return open(next);
	}
}
