package ru.prirelix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.prirelix.R;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.plus.PlusSplashActivity;

/** The robot page (RobotActivity), opened from the robot list. */
public class RobotPageTest extends MarketHost {

	/** Details and the price of each period. */
	@Test
	public void showsDetailsAndEachPeriodsPrice() throws Exception {
		Activity page = robotPage(robotList("79990000001", "1111"), "Афоризмы");
		assertEquals("Мудрая мысль на каждое утро.", text(page, R.id.desc));
		assertEquals("Редакция афоризмов", text(page, R.id.author));
		assertEquals("15 рублей в день", text(page, R.id.robot_subscribe_day_label2));
		assertEquals("49 рублей в неделю", text(page, R.id.robot_subscribe_week_label2));
		assertEquals("99 рублей в месяц", text(page, R.id.robot_subscribe_month_label2));
		assertEquals("149", text(page, R.id.robot_subscribe_month_label1));
		assertEquals("Купить на месяц за 99 руб.", text(page, R.id.buy_button));
		assertTrue(page.findViewById(R.id.buy_2_button).isShown());
	}

	/** A free robot set as mine is saved on the server; the list then marks it as set. */
	@Test
	public void freeRobotSetAsMine() throws Exception {
		Activity list = robotList("79990000001", "1111");
		final Activity page = robotPage(list, "Интересные факты");
		page.findViewById(R.id.set_button).performClick();
		waitFor(() -> page.isFinishing());
		assertEquals("Робот установлен", ShadowToast.getTextOfLatestToast());
		shadowOf(list).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
		waitFor(() -> find(row(find(list, R.id.title, "Интересные факты")), R.id.status, "установлен") != null);
	}

	/** A paid robot not bought can't be set without Plus: the server's need_premium opens the Plus offer. */
	@Test
	public void paidRobotSetNeedsPlus() throws Exception {
		final Activity page = robotPage(robotList("79990000001", "1111"), "Афоризмы");
		page.findViewById(R.id.set_button).performClick();
		waitFor(() -> {
			Intent next = nextStarted(page);
			return next != null && next.getComponent().getClassName().equals(PlusSplashActivity.class.getName());
		});
	}

	/** Buying for a day through the period picker leaves the payment pending by SMS; the list shows it. */
	@Test
	public void buyForADayIsPendingBySms() throws Exception {
		Activity list = robotList("79990000001", "1111");
		final Activity page = robotPage(list, "Афоризмы");
		page.findViewById(R.id.buy_2_button).performClick();
		shownDialog().getListView().performItemClick(null, 0, 0);
		waitFor(() -> shownDialog() != null && texts(shownDialog().getWindow().getDecorView()).contains("Вам отправлено смс"));
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
		shadowOf(list).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
		waitFor(() -> find(list, R.id.abuse_text, "Ожидается оплата") != null);
		assertEquals(1, server.markPaid("79990000001"));
	}

	/** Rating a robot sends the vote; the page shows the new overall rating and my own. */
	@Test
	public void rateIsSentAndShown() throws Exception {
		final Activity page = robotPage(robotList("79990000001", "1111"), "Робот Будя");
		page.findViewById(R.id.rate_button).performClick();
		((RatingBar) shownDialog().findViewById(R.id.rating_bar)).setRating(3);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((RatingBar) page.findViewById(R.id.overall_rating)).getRating() == 4f);
		assertTrue(page.findViewById(R.id.my_rating_layout).isShown());
		assertEquals(3f, ((RatingBar) page.findViewById(R.id.my_rating)).getRating(), 0f);
	}

	/** The demo plays from the page, and sharing sends the robot's text and link. */
	@Test
	public void demoPlaysAndShareSendsLink() throws Exception {
		Activity page = robotPage(robotList("79990000001", "1111"), "Робот Будя");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://service.example/media/robots/1/demo.mp3"),
				new ShadowMediaPlayer.MediaInfo(30000, 500));
		page.findViewById(R.id.play_layout).performClick();
		idle();
		assertTrue(page.findViewById(R.id.play_loading).isShown());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(((BitmapDrawable) page.getDrawable(R.drawable.ic_pause_w)).getBitmap()
				.sameAs(((BitmapDrawable) ((ImageView) page.findViewById(R.id.play)).getDrawable()).getBitmap()));
		// played to the end, the page offers to play it again
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		assertFalse(page.findViewById(R.id.play_loading).isShown());
		assertTrue(page.findViewById(R.id.play).isShown());

		shadowOf(page).clickMenuItem(R.id.share);
		Intent share = startedFor(page, Intent.ACTION_SEND);
		assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Робот Будя\n\nБудит бодрым голосом"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/robots/budya/"));
	}

	/** A robot-page push opens the page, which loads the robot by id; Up goes to the alarm screen. */
	@Test
	public void pageFromPushLoadsByIdAndGoesUp() throws Exception {
		signIn("79990000001", "1111");
		app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data",
				"{\"title\":\"Новый робот\",\"alert\":\"Афоризмы\",\"bd\":{\"t\":\"robot_page\",\"tid\":4}}"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getAllNotifications().size() > 0);
		PendingIntent tap = shadowOf(nm).getAllNotifications().get(0).contentIntent;
		Intent[] stack = shadowOf(tap).getSavedIntents();
		// fired as a tap on the notification would, then turned: the page keeps its home icon with the Up arrow
		final Activity page = recreate(open(stack[stack.length - 1]));
		waitFor(() -> find(page, R.id.title, "Афоризмы") != null);
		int homeAndUp = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP;
		assertEquals(homeAndUp, ((ActionBarActivity) page).getSupportActionBar().getDisplayOptions() & homeAndUp);
		shadowOf(page).clickMenuItem(android.R.id.home);
		assertEquals(AlarmActivity.class.getName(), nextStarted(page).getComponent().getClassName());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
