package ru.prirelix.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import ru.prirelix.R;
import ru.prirelix.api.comment.CommentSendCommand;
import ru.prirelix.api.domain.Record;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.enu.RecordSortPeriod;

public class RecordScreenTest extends RecordsHost {

	/** A best record opens with both people; "listen" downloads its audio with progress, then plays it. */
	@Test
	public void recordPlaysAfterItsAudioDownloads() throws Exception {
		Activity best = openDrawerRow(signIn("79990000003", "3333"), MenuItemIdentifier.RECORDS_BEST);
		waitForRecords(best, 101);
		final Activity record = openRecord(best, 101);
		assertEquals("Алексей и Мария", record.getTitle().toString());
		String shown = texts(record.findViewById(R.id.root_record_layout));
		assertTrue(shown, shown.contains("Алексей") && shown.contains("Мария") && shown.contains("2:05"));

		// The host's player knows the downloaded file (a 3-second recording), as Android's would.
		String file = new File(Environment.getExternalStorageDirectory(), "prirelix/record_101.mp3").getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		record.findViewById(R.id.view_record_play_download).performClick();
		final TextView position = (TextView) record.findViewById(R.id.view_record_play_status);
		final TextView length = (TextView) record.findViewById(R.id.view_record_play_status2);
		waitFor(() -> "00:03".equals(length.getText().toString()));
		assertEquals(100, ((ProgressBar) record.findViewById(R.id.view_record_play_downloadprogress)).getProgress());
		assertTrue(new File(file).length() > 0);

		ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
		waitFor(() -> "00:01".equals(position.getText().toString()));
	}

	/** Rating a best record someone else made: the vote goes to the server and shows as my mark. */
	@Test
	public void rateARecord() throws Exception {
		Activity home = signIn("79990000001", "1111");
		Activity record = openBest(home, 105);
		assertFalse(record.findViewById(R.id.my_rating_layout).isShown());
		tapMenu(record, R.id.rate);
		AlertDialog dialog = shownDialog();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(3);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> record.getString(R.string.rating_sent).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(record.findViewById(R.id.my_rating_layout).isShown());
		assertFalse("rated once", menu(record).findItem(R.id.rate).isVisible());
		Activity best = openDrawerRow(home, MenuItemIdentifier.RECORDS_BEST);
		((Spinner) best.findViewById(R.id.sort_period_spinner)).setSelection(RecordSortPeriod.ALL.ordinal());
		Record read = (Record) waitForRecords(best, 101, 105).getAdapter().getItem(1);
		assertEquals(3, read.getVote());
		assertEquals(3.7, read.getRating(), 0.001); // (3 + 5 + 3) / 3
	}

	/** Favourite on and off from the record screen; the favourites list follows. */
	@Test
	public void favouriteOnAndOff() throws Exception {
		Activity home = signIn("79990000003", "3333");
		Activity record = openBest(home, 101);
		assertEquals(R.drawable.love_full, shadowOf(menu(record).findItem(R.id.favorite).getIcon()).getCreatedFromResId());
		tapMenu(record, R.id.favorite);
		waitFor(() -> shadowOf(menu(record).findItem(R.id.favorite).getIcon()).getCreatedFromResId() == R.drawable.love_empty);
		Activity favourites = openDrawerRow(home, MenuItemIdentifier.RECORDS_FAVORITES);
		waitForRecords(favourites);
		tapMenu(record, R.id.favorite);
		waitFor(() -> shadowOf(menu(record).findItem(R.id.favorite).getIcon()).getCreatedFromResId() == R.drawable.love_full);
		favourites = openDrawerRow(home, MenuItemIdentifier.RECORDS_FAVORITES);
		waitForRecords(favourites, 101);
	}

	/** A complaint about my own published record is sent once with the reason picked; a second one is refused. */
	@Test
	public void complainAboutARecord() throws Exception {
		Activity record = openBest(signIn("79990000001", "1111"), 101);
		for (String expected : new String[] { record.getString(R.string.view_record_abuse_done), "Вы уже пожаловались" }) {
			tapMenu(record, R.id.complain);
			AlertDialog dialog = shownDialog();
			shadowOf(dialog).clickOnItem(1);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
		}
	}

	@Test
	public void shareARecord() throws Exception {
		Activity record = openBest(signIn("79990000001", "1111"), 101);
		tapMenu(record, R.id.share);
		Intent share = shadowOf(record).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Алексей и Мария") && text.endsWith("/r101/"));
	}

	/** The comments under a record, replies after their comment, newest first; a comment posted shows on top. */
	@Test
	public void commentsListedAndPosted() throws Exception {
		Activity record = openBest(signIn("79990000002", "2222"), 101);
		final ListView comments = (ListView) record.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 3);
		assertEquals("Весело :)", content(comments, 0));
		assertEquals("Отличное утро получилось!", content(comments, 1));
		assertEquals("Спасибо!", content(comments, 2));

		((TextView) record.findViewById(R.id.message_text)).setText("Доброе утро!");
		record.findViewById(R.id.send).performClick();
		waitFor(() -> comments.getAdapter().getCount() == 4 && "Доброе утро!".equals(content(comments, 0)));
		assertEquals("", ((TextView) record.findViewById(R.id.message_text)).getText().toString());

		// A comment of blanks is refused by the server: the reason shows, the text stays to mend.
		((TextView) record.findViewById(R.id.message_text)).setText("   ");
		record.findViewById(R.id.send).performClick();
		waitFor(() -> "Напишите комментарий".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("   ", ((TextView) record.findViewById(R.id.message_text)).getText().toString());
		assertEquals(4, comments.getAdapter().getCount());
	}

	/** Comments come a page (20) at a time; scrolling to the end of the list loads the next page. */
	@Test
	public void commentsPageAsTheListScrolls() throws Exception {
		Activity home = signIn("79990000002", "2222");
		for (int i = 1; i <= 25; i++) {
			CommentSendCommand post = new CommentSendCommand(home);
			post.setRecordId(101);
			post.setContent("Комментарий " + i);
			assertTrue(post.getResponse().isSuccess());
		}
		Activity record = openBest(home, 101);
		final ListView comments = (ListView) record.findViewById(R.id.fragment_container).findViewById(android.R.id.list);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 21); // and the loading footer
		assertEquals("Комментарий 25", content(comments, 0));
		assertEquals("Комментарий 6", content(comments, 19));

		comments.setSelection(20);
		waitFor(() -> comments.getAdapter().getCount() == 28); // 5 more, 2 older comments and a reply; no footer
		assertEquals("Комментарий 5", content(comments, 20));
		assertEquals("Спасибо!", content(comments, 27));
	}

	private static String content(ListView list, int i) {
		return ((ru.prirelix.api.domain.Comment) list.getAdapter().getItem(i)).getContent();
	}

	/** From the side menu to the best records of all time, then the record's screen. */
	private Activity openBest(Activity home, int id) throws Exception {
		Activity best = openDrawerRow(home, MenuItemIdentifier.RECORDS_BEST);
		((Spinner) best.findViewById(R.id.sort_period_spinner)).setSelection(RecordSortPeriod.ALL.ordinal());
		waitForRecords(best, 101, 105);
		return openRecord(best, id);
	}
}
