/*
 * Tests the robot tab of the alarm screen. Each test starts from robotList, signed in as one of
 * two test users. Rows are found by their title text, and status and buy button are read within
 * that row through row(). Server-side effects are checked by reading back through the app's own
 * commands or the server helper. The demo tests register media info with Robolectric's media
 * player shadow and advance the main looper to play it.
 */
package ru.prirelix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.prirelix.R;
import ru.prirelix.api.banner.BannerListCommand;
import ru.prirelix.api.domain.Banner;
import ru.prirelix.api.profile.ProfileReadCommand;
import ru.prirelix.ui.market.RobotActivity;
import ru.prirelix.ui.market.SuggestIdeaActivity;

/** The robot tab of the alarm screen ("who wakes me"). */
public class RobotListTest extends MarketHost {

	/** Who wakes me: the robot taken in place of the people is saved on the server; the robot in use is marked. */
	@Test
	public void whoWakesMeIsSavedAndRobotInUseShown() throws Exception {
		Activity list = robotList("79990000001", "1111");
		// row() climbs from the title to its list row, so the status is matched in that same row.
		assertNotNull(find(row(find(list, R.id.title, "Робот Будя")), R.id.status, "установлен"));
		assertEquals("или девушка", ((TextView) list.findViewById(R.id.girl_awake_txt)).getText().toString());

		list.findViewById(R.id.robot_awake).performClick();
		assertEquals("будит робот", ((TextView) list.findViewById(R.id.robot_awake_txt)).getText().toString());
		assertEquals("девушка", ((TextView) list.findViewById(R.id.girl_awake_txt)).getText().toString());
		// The profile is re-read from the server until the value changes, from 4 after picking the
		// robot back to 0 after picking the girl.
		waitFor(() -> new ProfileReadCommand(app()).getResponse().getProfile().getPrirelix() == 4);

		list.findViewById(R.id.girl_awake).performClick();
		assertEquals("девушка будит", ((TextView) list.findViewById(R.id.girl_awake_txt)).getText().toString());
		waitFor(() -> new ProfileReadCommand(app()).getResponse().getProfile().getPrirelix() == 0);
	}

	/** Buy from the list: the price on the button, a period picked, the payment pending by SMS shown in the row. */
	@Test
	public void buyFromListForAWeekLeavesPaymentPending() throws Exception {
		Activity list = robotList("79990000001", "1111");
		View row = row(find(list, R.id.title, "Афоризмы"));
		// A null text matches the button whatever its label.
		Button buy = (Button) find(row, R.id.buy_button, null);
		assertEquals("СУПЕР ЦЕНА!", buy.getText().toString());
		assertFalse(row.findViewById(R.id.status).isShown());
		assertEquals("59 руб.", ((Button) find(row(find(list, R.id.title, "Ежедневный гороскоп")), R.id.buy_button, null)).getText().toString());
		// find returns null for views not shown, so the robot in use shows no buy button.
		assertNull(find(row(find(list, R.id.title, "Робот Будя")), R.id.buy_button, null));

		buy.performClick();
		AlertDialog periods = shownDialog();
		// The picker offers three periods; item 1 is the week.
		assertEquals(3, periods.getListView().getCount());
		assertTrue(periods.getListView().getAdapter().getItem(1).toString().startsWith("Купить на неделю за 49 руб."));
		periods.getListView().performItemClick(null, 1, 1);
		// shownDialog is checked for null first, since no dialog may be up while the purchase is
		// being sent.
		waitFor(() -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("Вам отправлено смс"));
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Bought from the list, the list stays open; bought from the page, the page finishes
		// instead.
		assertFalse(list.isFinishing());
		waitFor(() -> find(list, R.id.abuse_text, "Ожидается оплата") != null);
		// The pending text sits in the row of the robot just bought.
		assertEquals("Афоризмы", ((TextView) row(find(list, R.id.abuse_text, "Ожидается оплата")).findViewById(R.id.title)).getText().toString());
	}

	/** A robot sold for one period only is bought for that period at once. */
	@Test
	public void singlePeriodRobotIsBoughtForItsPeriod() throws Exception {
		// The second user's horoscope robot has a single period, so tapping buy goes straight to
		// the SMS dialog with no picker.
		Activity list = robotList("79990000002", "2222");
		find(row(find(list, R.id.title, "Ежедневный гороскоп")), R.id.buy_button, null).performClick();
		waitFor(() -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("Вам отправлено смс"));
		// Marked paid before the dialog is dismissed, so the refreshed row shows the period's end
		// date.
		assertEquals(1, server.markPaid("79990000002"));
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Both lookups are repeated inside the wait because the list may rebuild its rows.
		waitFor(() -> find(row(find(list, R.id.title, "Ежедневный гороскоп")), R.id.status, null) != null
				&& ((TextView) find(row(find(list, R.id.title, "Ежедневный гороскоп")), R.id.status, null)).getText().toString().startsWith("действует до"));
	}

	/** Demo: a tap prepares and plays the robot's demo, a second tap stops it. */
	@Test
	public void demoPlaysAndStops() throws Exception {
		Activity list = robotList("79990000001", "1111");
		// The demo is given a 30000 ms duration and a 500 ms preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://service.example/media/robots/2/demo.mp3"),
				new ShadowMediaPlayer.MediaInfo(30000, 500));
		View row = row(find(list, R.id.title, "Интересные факты"));
		row.findViewById(R.id.play_layout).performClick();
		idle();
		// The row is looked up again after each step, since the list may rebuild rows as the play
		// state changes.
		row = row(find(list, R.id.title, "Интересные факты"));
		assertTrue(row.findViewById(R.id.play_loading).isShown());
		// Advancing one second passes the 500 ms preparation, so the loading spinner goes and the
		// pause icon shows.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		row = row(find(list, R.id.title, "Интересные факты"));
		assertFalse(row.findViewById(R.id.play_loading).isShown());
		assertImage(R.drawable.ic_pause, (ImageView) row.findViewById(R.id.play));

		row.findViewById(R.id.play_layout).performClick();
		idle();
		assertImage(R.drawable.ic_play, (ImageView) row(find(list, R.id.title, "Интересные факты")).findViewById(R.id.play));
	}

	/** The market banner opens its robot's page and tells the server it was acted on. */
	@Test
	public void bannerOpensItsRobotAndIsReported() throws Exception {
		Activity list = robotList("79990000001", "1111");
		list.findViewById(R.id.banner).performClick();
		Intent page = nextStarted(list);
		assertEquals(RobotActivity.class.getName(), page.getComponent().getClassName());
		// The banner's page intent carries the robot id 4.
		assertEquals(4, page.getIntExtra("target.id", 0));
		final BannerListCommand banners = new BannerListCommand(app());
		banners.setType("banner");
		// Reporting is checked by waiting until banner id 2 no longer comes back in the server's
		// banner list.
		waitFor(() -> {
			for (Banner b : banners.getResponse().getBanners()) if (b.getId() == 2) return false;
			return true;
		});
	}

	/** "Suggest a robot" from the tab's menu sends the idea to support. */
	@Test
	public void suggestIdeaIsSent() throws Exception {
		Activity list = robotList("79990000001", "1111");
		shadowOf(list).clickMenuItem(R.id.add);
		Intent started = nextStarted(list);
		assertEquals(SuggestIdeaActivity.class.getName(), started.getComponent().getClassName());
		final Activity suggest = open(started);
		((EditText) suggest.findViewById(R.id.text)).setText("Робот с прогнозом погоды");
		suggest.findViewById(R.id.feedbackBtn).performClick();
		waitFor(suggest::isFinishing);
		// The feedback stored by the server carries the marker and ends with the typed idea.
		assertTrue(server.feedback().get(0).contains("[7]"));
		assertTrue(server.feedback().get(0).endsWith(": Робот с прогнозом погоды"));
	}

	/**
	 * Compares bitmaps with sameAs, since the view's drawable and a freshly loaded one are
	 * different objects.
	 */
	private void assertImage(int drawable, ImageView view) {
		assertTrue(((BitmapDrawable) app().getDrawable(drawable)).getBitmap().sameAs(((BitmapDrawable) view.getDrawable()).getBitmap()));
	}
}
