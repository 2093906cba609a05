/*
 * Robolectric tests of profile screens, each signing in as the same user and opening the own
 * profile from the drawer. They check the own profile's sections, follow and unfollow another user
 * and subscribe to her next alarm, page through a long follower list, and play a published record
 * in its row. Expected ages and next-alarm texts are computed from today's clock, so they hold on
 * any day. Each section is waited for on its own, because each one loads independently.
 */
package ru.prirelix.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.profile.FollowListActivity;
import ru.prirelix.ui.profile.ProfileActivity;

public class ProfileTest extends SocialHost {

	/** The other person's profile that the tap on from opened, once its follow switch is there. */
	private Activity profile(Activity from) throws Exception {
		// follow gives the screen that the tap started; a wrong class fails here.
		Activity profile = follow(from);
		assertEquals(ProfileActivity.class, profile.getClass());
		// Наблюдать is the follow control's label, which the own profile hides, so waiting for it
		// means another person's profile has loaded.
		waitForTexts(profile, "Наблюдать\n");
		return profile;
	}

	/** The drawer's profile row opens the own profile: stats, top places, next alarm (weekdays 07:30), follows, records. */
	@Test
	public void ownProfileFromDrawer() throws Exception {
		Activity own = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.PROFILE);
		// Weekdays at 07:30: on a Saturday the next one falls on Monday, two days on, so the text
		// shows a day and month rather than "завтра".
		String next = nextAlarm(7, 30, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY, DayOfWeek.THURSDAY, DayOfWeek.FRIDAY);
		// Each argument is one section, matched separately because the sections arrive in any
		// order; the ages of the user and of both record speakers come from age, so they follow
		// the clock.
		waitForTexts(own, "2\nразбудил\n2\nпроснулся\n" + age(1990, 5, 31) + ", Россия\n",
				"1\nДень\n1\nНеделя\n1\nМесяц\nИзменить профиль\nБлижайший будильник\n" + next + "\n",
				"Вы наблюдаете за\n1\nЗа вами наблюдают\n1\n",
				"Ваши опубликованные разговоры\n2\nМария\n" + age(1994, 11, 2) + ", Казань\n2:05\nОльга\n"
						+ age(1988, 2, 14) + ", Санкт-Петербург\n1:30\n");
		assertEquals("Алексей", ((AppCompatActivity) own).getSupportActionBar().getTitle().toString());
		// On the own profile, the follow switch and the wake-me button are not shown.
		assertFalse(own.findViewById(R.id.follow_person_layout).isShown());
		assertFalse(own.findViewById(R.id.next_alarm_subscribe_button).isShown());
	}

	/** Someone from the own follow strip: unfollow and follow again, "wake me then" on and off. */
	@Test
	public void anotherUsersProfileFollowAndWakeMe() throws Exception {
		final Activity own = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.PROFILE);
		waitForTexts(own, "Вы наблюдаете за\n1\n", "Ваши опубликованные разговоры\n2\n");
		((ViewGroup) own.findViewById(R.id.follow_he_list_layout)).getChildAt(1).performClick();
		// The tapped strip child opens the followed person's profile.
		Activity maria = profile(own);
		// Her alarm rings every day at 08:00, so nextAlarm gives "сегодня в 08:00" before eight
		// and "завтра в 08:00" after.
		waitForTexts(maria, "1\nразбудила\n2\nпроснулась\n" + age(1994, 11, 2) + ", Россия\n",
				"Наблюдать\nХочет проснуться\n" + nextAlarm(8, 0, DayOfWeek.values()) + "\nБудить в это время\nОна наблюдает за\n1\n");
		// Another user's profile has no edit button.
		assertFalse(maria.findViewById(R.id.edit_profile_button).isShown());
		final CompoundButton following = (CompoundButton) maria.findViewById(R.id.switch_control);
		assertTrue(following.isChecked());
		following.performClick();
		// The switch is expected to become clickable again once the unfollow is answered; only
		// then is the screen left.
		waitFor(() -> following.isClickable());
		back(maria, own);
		// With no one followed any more, the own profile hides its follow strip.
		waitFor(() -> !own.findViewById(R.id.follow_he_layout).isShown());

		// Her avatar on a published record opens her again: no longer followed, follow again.
		((ListView) own.findViewById(R.id.public_records_list)).getChildAt(0).findViewById(R.id.prirelix_avatar).performClick();
		final Activity again = profile(own);
		final CompoundButton followAgain = (CompoundButton) again.findViewById(R.id.switch_control);
		// The switch reflects the unfollow done above.
		assertFalse(followAgain.isChecked());
		followAgain.performClick();
		waitFor(() -> followAgain.isClickable());
		assertTrue(followAgain.isChecked());

		// The alarm section is waited for on its own, since it may show after the switch does.
		waitForTexts(again, "\nБудить в это время\n");
		again.findViewById(R.id.next_alarm_subscribe_button).performClick();
		// Each tap toggles the subscription, and the label switches between "Будить в это время"
		// and "Не будить в это время".
		waitForTexts(again, "\nНе будить в это время\n");
		again.findViewById(R.id.next_alarm_subscribe_button).performClick();
		waitForTexts(again, "\nБудить в это время\n");
		back(again, own);
		// Back on the own profile, the follow count is 1 again.
		waitForTexts(own, "Вы наблюдаете за\n1\n");
	}

	/** "Show all" of a long follower strip opens the whole list, a page at a time as it scrolls. */
	@Test
	public void followersShowAllPagesAsItScrolls() throws Exception {
		// 24 new users follow user 1, the signed-in user; with the one follower already there, the
		// count becomes 25.
		newFollowers(24, 1);
		final Activity own = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.PROFILE);
		waitForTexts(own, "За вами наблюдают\n25\n");
		own.findViewById(R.id.follow_him_show_all).performClick();
		final Activity all = follow(own);
		assertEquals(FollowListActivity.class, all.getClass());
		assertEquals("За вами наблюдают", ((AppCompatActivity) all).getSupportActionBar().getTitle().toString());
		final ListView list = (ListView) all.findViewById(android.R.id.list);
		// The first page fills the list to 21 items.
		waitFor(() -> list.getCount() == 21);
		// Selecting position 20, the last one loaded, scrolls to the end and loads the next page,
		// so the list grows to 25, one item per follower.
		list.setSelection(20);
		waitFor(() -> list.getCount() == 25);
		list.setSelection(24);
		idle();
		// Followers are named Гость 0 to Гость 23, so the last one signed up must be on screen;
		// the screen's text is the failure message.
		assertTrue(screen(all), screen(all).contains("Гость 23\n"));
		// Position 24 is the last item, and the view passed is the last visible child.
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), 24, 24);
		final Activity guest = follow(all);
		waitForTexts(guest, "Наблюдать\n");
		assertEquals("Гость 23", ((AppCompatActivity) guest).getSupportActionBar().getTitle().toString());
	}

	/** A published record on the profile plays in its row: loading, playing, stopped. */
	@Test
	public void publicRecordPlaysInline() throws Exception {
		final Activity own = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.PROFILE);
		waitForTexts(own, "Ваши опубликованные разговоры");
		// The player (Robolectric's) prepares the record's audio, which the server serves.
		String audio = "http://audio-records.example/record/101.mp3";
		assertEquals(200, ((HttpURLConnection) new URL(audio).openConnection()).getResponseCode());
		// MediaInfo gives a duration of 125000 ms, which is 2:05 as the first record's row shows,
		// and a preparation delay of 200 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(125000, 200));
		ListView records = (ListView) own.findViewById(R.id.public_records_list);
		View row = records.getChildAt(0);
		row.findViewById(R.id.play_layout).performClick();
		idle();
		// Rows are fetched again after each step, since the list may have rebound or replaced its
		// views.
		row = records.getChildAt(0);
		// While preparation is still pending, the row shows its loading indicator.
		assertTrue(row.findViewById(R.id.play_loading).isShown());
		// 300 ms on the main looper passes the 200 ms preparation delay, so the player is prepared
		// and starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		row = records.getChildAt(0);
		assertFalse(row.findViewById(R.id.play_loading).isShown());
		// The icon is checked by the resource its drawable was made from.
		assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) row.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.play_layout).performClick();
		idle();
		row = records.getChildAt(0);
		// A second tap stops playback, and the play icon returns.
		assertEquals(R.drawable.ic_play, shadowOf(((ImageView) row.findViewById(R.id.play)).getDrawable()).getCreatedFromResId());
	}
}
