package ru.prirelix.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.ui.records.MarkRecordActivity;
import ru.prirelix.ui.records.RecordActivity;

public class MarkRecordTest extends RecordsHost {

	/**
	 * A private record from my requests: I rate my partner, the screen offers to publish, and back on
	 * the list the request is gone.
	 */
	@Test
	public void rateThePartner() throws Exception {
		Activity my = openRequests(signIn("79990000001", "1111"));
		Intent opened = startedFor(my, 102);
		final Activity mark = open(opened);
		assertTrue(mark instanceof MarkRecordActivity);
		assertTrue(mark.findViewById(R.id.mark_button).isShown() && mark.findViewById(R.id.skip_button).isShown());
		assertFalse(mark.findViewById(R.id.publish_button).isShown());

		mark.findViewById(R.id.mark_button).performClick();
		AlertDialog dialog = shownDialog();
		((RatingBar) dialog.findViewById(R.id.rating_bar)).setRating(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> mark.findViewById(R.id.publish_button).isShown());
		assertFalse(mark.findViewById(R.id.mark_button).isShown());

		back(my, opened, mark);
		waitForRecords(my, 103);
	}

	/** Skipping the mark sends none, and the request is gone as well. */
	@Test
	public void skipTheMark() throws Exception {
		Activity my = openRequests(signIn("79990000001", "1111"));
		Intent opened = startedFor(my, 102);
		final Activity mark = open(opened);
		mark.findViewById(R.id.skip_button).performClick();
		waitFor(() -> mark.findViewById(R.id.publish_button).isShown());
		back(my, opened, mark);
		waitForRecords(my, 103);
	}

	/** My partner asked to publish; when I agree too, the record is published and opens as a public one. */
	@Test
	public void agreeToPublish() throws Exception {
		Activity home = signIn("79990000001", "1111");
		Activity my = openRequests(home);
		final Activity mark = open(startedFor(my, 103));
		mark.findViewById(R.id.publish_button).performClick();
		waitFor(mark::isFinishing);
		assertEquals(mark.getString(R.string.record_publish_request_sent), ShadowToast.getTextOfLatestToast());

		my = openDrawerRow(home, MenuItemIdentifier.RECORDS_MY);
		waitForRecords(my, 101, 104, 102, 103);
		assertEquals(RecordActivity.class.getName(), startedFor(my, 103).getComponent().getClassName());
		tapTab(my, 1);
		waitForRecords(my, 102);
	}

	/** Deleting a private record takes it off my list. */
	@Test
	public void deleteARecord() throws Exception {
		Activity home = signIn("79990000001", "1111");
		Activity my = openDrawerRow(home, MenuItemIdentifier.RECORDS_MY);
		waitForRecords(my, 101, 104, 102, 103);
		final Activity mark = open(startedFor(my, 102));
		tapMenu(mark, R.id.delete);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(mark::isFinishing);
		waitForRecords(openDrawerRow(home, MenuItemIdentifier.RECORDS_MY), 101, 104, 103);
	}

	/** An unpaid record opened from my records says so, and the hint leads to the payment screen. */
	@Test
	public void notPaidHintLeadsToPayment() throws Exception {
		Activity my = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.RECORDS_MY);
		waitForRecords(my, 101, 104, 102, 103);
		Activity mark = open(startedFor(my, 102));
		View hint = mark.findViewById(R.id.payment_layout);
		assertTrue(hint.isShown());
		assertEquals(mark.getString(R.string.record_is_not_paid_go_to_payment_activity),
				((TextView) mark.findViewById(R.id.payment_text)).getText().toString());
		hint.performClick();
		assertEquals(PaymentStatusActivity.class.getName(), nextStarted(mark).getComponent().getClassName());
	}

	/** From the unpaid records: I dispute a payment with a listed reason, then withdraw the dispute. */
	@Test
	public void disputeAPaymentThenWithdraw() throws Exception {
		Activity home = signIn("79990000001", "1111");
		final Activity disputed = openUnpaid(home, 102);
		assertFalse(disputed.findViewById(R.id.mark_button).isShown());
		disputed.findViewById(R.id.payment_error_button).performClick();
		shadowOf(shownDialog()).clickOnItem(0);
		waitFor(disputed::isFinishing);
		assertEquals(disputed.getString(R.string.payment_abuse_request_sent), ShadowToast.getTextOfLatestToast());

		final Activity withdrawn = openUnpaid(home, 102);
		Button button = (Button) withdrawn.findViewById(R.id.payment_error_button);
		assertEquals(withdrawn.getString(R.string.cancel_abuse), button.getText().toString());
		button.performClick();
		waitFor(withdrawn::isFinishing);
		assertEquals(withdrawn.getString(R.string.payment_abuse_request_reject), ShadowToast.getTextOfLatestToast());
		Button again = (Button) openUnpaid(home, 102).findViewById(R.id.payment_error_button);
		assertFalse(again.getText().toString().equals(withdrawn.getString(R.string.cancel_abuse)));
	}

	/** The last reason asks for my own words, which are sent as the cause. */
	@Test
	public void disputeAPaymentInOwnWords() throws Exception {
		final Activity disputed = openUnpaid(signIn("79990000001", "1111"), 103);
		disputed.findViewById(R.id.payment_error_button).performClick();
		shadowOf(shownDialog()).clickOnItem(5);
		AlertDialog words = shownDialog();
		((EditText) words.findViewById(R.id.edit_text)).setText("Звонили не мне");
		words.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(disputed::isFinishing);
		assertEquals(disputed.getString(R.string.payment_abuse_request_sent), ShadowToast.getTextOfLatestToast());
	}

	private Activity openRequests(Activity home) throws Exception {
		Activity my = openDrawerRow(home, MenuItemIdentifier.RECORDS_MY);
		waitForRecords(my, 101, 104, 102, 103);
		tapTab(my, 1);
		waitForRecords(my, 102, 103);
		return my;
	}

	private Activity openUnpaid(Activity home, int id) throws Exception {
		Activity payment = openPaymentScreen(home);
		tapTab(payment, 1);
		waitForRecords(payment, 102, 103);
		return open(startedFor(payment, id));
	}

	/** Taps the row of this record; returns the intent of the screen it starts. */
	private Intent startedFor(Activity list, int id) throws Exception {
		android.widget.ListView l = list(list);
		int position = ids(l).indexOf(id);
		l.performItemClick(null, position + l.getHeaderViewsCount(), position);
		return nextStarted(list);
	}

	/** Up from the record screen; its result goes back to the list, as Android hands it on. */
	private void back(Activity list, Intent opened, Activity screen) {
		screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(screen.isFinishing());
		shadowOf(list).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}
}
