package ru.prirelix.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.menu.MenuItemType;
import ru.prirelix.ui.tutorial.TutorialActivity;
import ru.prirelix.ui.tutorial.TutorialFourthActivity;
import ru.prirelix.utils.DB;

public class TutorialTest extends NavHost {

	@Before
	public void sounds() {
		// the host's media engine: each tutorial sound prepares at once and plays for 3 s
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
	}

	/** The overlay on the first screen leads to the payment tutorial; its sound plays; its last page reports it and hides the overlay. */
	@Test
	public void paymentTutorialFromTheOverlay() throws Exception {
		Activity first = signIn("79990000001", "1111");
		final View overlay = first.findViewById(R.id.tutorial_layer);
		waitFor(() -> overlay.getVisibility() == View.VISIBLE);
		first.findViewById(R.id.tutorial_button).performClick();
		Intent next = nextStarted(first);
		assertEquals(1, next.getIntExtra("tutorial", -1));
		TutorialActivity tutorial = (TutorialActivity) open(next);
		// the tutorial's own drawer asks for due tutorials too; its answer (still "new") comes first
		waitFor(() -> shown("ru.prirelix.action.SHOWTUTORIAL") == 2);

		ImageView play = (ImageView) page(tutorial, 2).findViewById(R.id.imagePlay);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		assertEquals(R.drawable.tutorial_1_button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		close(tutorial);
		waitFor(() -> server.tutorsShown("79990000001").contains("new"));
		assertEquals(View.GONE, overlay.getVisibility());
	}

	/** The intro tutorial from Help: each page shows its own pictures; closing it reports nothing. */
	@Test
	public void introTutorialPagesFromHelp() throws Exception {
		Activity first = signIn("79990000001", "1111");
		ListView menu = openDrawer(first);
		tap(menu, position(menu, MenuItemType.ACTIVITY, MenuItemIdentifier.HELP));
		Activity help = open(nextStarted(first));
		ListView list = (ListView) help.findViewById(R.id.help_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TutorialActivity tutorial = (TutorialActivity) open(nextStarted(help));

		int[] bottoms = { R.drawable.tutorial_1_1_bottom, R.drawable.tutorial_1_2_bottom, R.drawable.tutorial_1_3_bottom,
				R.drawable.tutorial_1_4_bottom, R.drawable.tutorial_1_5_bottom, R.drawable.tutorial_4_1_bottom };
		for (int i = 0; i < bottoms.length; i++) {
			ImageView bottom = (ImageView) page(tutorial, i).findViewById(R.id.imageViewBottom);
			assertEquals("page " + i, bottoms[i], shadowOf(bottom.getDrawable()).getCreatedFromResId());
		}
		// the welcome sound of page 5
		ImageView play = (ImageView) page(tutorial, 4).findViewById(R.id.imagePlay);
		play.performClick();
		assertEquals(R.drawable.tutorial_1_button_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

		close(tutorial);
		assertTrue(server.tutorsShown("79990000001").isEmpty());
	}

	/** After the free trial talk: the next screen with extras brings the fourth tutorial, with the person of that talk. */
	@Test
	public void fourthTutorialShowsTheFreeTalkPerson() throws Exception {
		Activity first = signIn("79990000002", "2222");
		// the drawer's tutorial check found the "old" tutorial due after the trial
		waitFor(() -> new DB(app()).GetTutorialNew() == 4);
		ListView menu = openDrawer(first);
		tap(menu, position(menu, MenuItemType.ACTIVITY, MenuItemIdentifier.HELP));
		Activity help = open(nextStarted(first));
		ListView list = (ListView) help.findViewById(R.id.help_list);
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity page = open(nextStarted(help));
		Intent next = nextStarted(page);
		assertEquals(TutorialFourthActivity.class.getName(), next.getComponent().getClassName());
		final Activity fourth = open(next);
		waitFor(() -> shadowOf(fourth).peekNextStartedActivity() != null);
		next = nextStarted(fourth);
		assertEquals(3, next.getIntExtra("tutorial", -1));
		TutorialActivity tutorial = (TutorialActivity) open(next);
		// Алексей woke Мария in her last talk
		assertEquals("Алексей", ((TextView) page(tutorial, 0).findViewById(R.id.textUsername)).getText().toString());
		tutorial = (TutorialActivity) recreate(tutorial);
		assertEquals("Алексей", ((TextView) page(tutorial, 0).findViewById(R.id.textUsername)).getText().toString());

		finishBackgroundWork(); // the screens' tutorial checks have answered before the tutorial is closed
		close(tutorial);
		waitFor(() -> server.tutorsShown("79990000002").contains("old"));
		assertEquals(10, new DB(app()).GetTutorialNew());
	}

	private int shown(String action) {
		int n = 0;
		for (Intent i : shadowOf(app()).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
		return n;
	}

	private View page(TutorialActivity tutorial, int position) {
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		pager.setCurrentItem(position, false);
		idle();
		return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
	}

	/** The close button of the last page ends the tutorial with RESULT_OK. */
	private void close(TutorialActivity tutorial) {
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.tutorial_pager);
		page(tutorial, pager.getAdapter().getCount() - 1).findViewById(R.id.imageViewTop).performClick();
		idle();
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
	}
}
