package ru.prirelix.records;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.enu.RecordSortOrder;
import ru.prirelix.enu.RecordSortPeriod;
import ru.prirelix.ui.menu.MenuItem;
import ru.prirelix.ui.records.UserRecordsListActivity;

public class RecordListsTest extends RecordsHost {

	/** Best records: a week's by rating at first; the period and order spinners reload the list. */
	@Test
	public void bestRecordsFollowTheSortAndPeriodSpinners() throws Exception {
		Activity best = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.RECORDS_BEST);
		waitForRecords(best, 101);

		((Spinner) best.findViewById(R.id.sort_period_spinner)).setSelection(RecordSortPeriod.ALL.ordinal());
		waitForRecords(best, 101, 105); // rated 4.5 and 4
		((Spinner) best.findViewById(R.id.sort_order_spinner)).setSelection(RecordSortOrder.PLAYS.ordinal());
		waitForRecords(best, 105, 101); // played 30 and 12 times
	}

	@Test
	public void favouritesListTheRecordsMarkedFavourite() throws Exception {
		Activity favourites = openDrawerRow(signIn("79990000003", "3333"), MenuItemIdentifier.RECORDS_FAVORITES);
		waitForRecords(favourites, 101);
	}

	/**
	 * My records: all of mine, newest first; the requests tab holds the records waiting for my mark
	 * or my consent, under a header each, and its count shows on the tab and in the side menu.
	 */
	@Test
	public void myRecordsAndRequestsShowTheRequestCount() throws Exception {
		Activity my = openDrawerRow(signIn("79990000001", "1111"), MenuItemIdentifier.RECORDS_MY);
		waitForRecords(my, 101, 104, 102, 103);

		TextView requestsTab = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) my.findViewById(R.id.tpi_header))
				.getChildAt(0)).getChildAt(1);
		waitFor(() -> requestsTab.getText().toString().contains("2"));
		assertEquals("  2  ", badge(my, MenuItemIdentifier.RECORDS_MY));

		tapTab(my, 1);
		ListView requests = waitForRecords(my, 102, 103);
		String rows = texts(requests);
		assertTrue(rows, rows.indexOf("Оцените разговор") < rows.indexOf("Запрос на публикацию"));
	}

	/**
	 * A user's published records, newest first. The profile's "show all" opens this list with the
	 * user's id, and shows only past five public records, more than the seed gives anyone; so the
	 * test opens the list as the profile does.
	 */
	@Test
	public void aUsersPublishedRecords() throws Exception {
		signIn("79990000001", "1111");
		Activity list = open(new Intent(app(), UserRecordsListActivity.class).putExtra("id", 2));
		waitForRecords(list, 101, 105);
		assertEquals(list.getString(R.string.records_user), list.getTitle().toString());
	}

	/** The payment screen's second tab lists the records I still have to pay for. */
	@Test
	public void unpaidRecordsAreListedOnThePaymentScreen() throws Exception {
		Activity payment = openPaymentScreen(signIn("79990000001", "1111"));
		tapTab(payment, 1);
		ListView unpaid = waitForRecords(payment, 102, 103);
		String rows = texts(unpaid);
		assertTrue(rows, rows.contains("Мария") && rows.contains("3 " + payment.getString(R.string.min))
				&& rows.contains("9 " + payment.getString(R.string.rub)));
	}

	/** The badge text of a side menu row. */
	private String badge(Activity screen, MenuItemIdentifier row) {
		ListView list = drawer(screen);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && ((MenuItem) item).id == row) {
				View v = list.getAdapter().getView(i, null, list);
				return ((TextView) v.findViewById(R.id.new_items_count)).getText().toString();
			}
		}
		throw new AssertionError("no side menu row " + row);
	}
}
