/*
 * Tests the payment status screen against the test server, for a user whose calls are suspended
 * for debt. The test opens the screen from the side menu's payment row, pays, then marks the
 * payment paid on the server and waits for both the screen and the menu row to change. The helpers
 * read a view's text and find the payment row among the menu rows now laid out, so the row's label
 * can be polled from any screen that carries the drawer.
 */
package ru.prirelix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.ui.menu.MenuItem;
import ru.prirelix.ui.menu.MenuItemType;

/** Payment status (PaymentStatusActivity), from the side menu's payment row. */
public class PaymentTest extends MarketHost {

	/**
	 * Balance, debt and the phone to pay from; pay leaves the payment waiting (a second tap only
	 * tells how long to wait); once paid, the polled balance and the side menu's row follow.
	 */
	@Test
	public void payIsPendingThenPaidAndTheMenuFollows() throws Exception {
		// The row is only searched among laid-out children, so this wait also covers the menu
		// still loading: until the row shows, its text reads as empty.
		Activity alarms = signIn("79990000001", "1111");
		waitFor(() -> paymentRowText(alarms).startsWith("Звонки приостановлены"));
		// The tap goes to the row's inner layout, which opens the screen, rather than through the
		// list's item click.
		paymentRow(alarms).findViewById(R.id.inner_layout).performClick();
		final Activity payment = open(nextStarted(alarms));
		waitFor(() -> payment.findViewById(R.id.pay_button).isShown() && text(payment, R.id.phone).startsWith("Оплата с номера"));
		assertEquals("12", ((TextView) payment.findViewById(R.id.balance_number)).getText().toString());
		assertEquals("Оплата с номера +79990000001", ((TextView) payment.findViewById(R.id.phone)).getText().toString());
		assertEquals("Оплатить 12 руб. за 2 разговора", ((TextView) payment.findViewById(R.id.pay_button)).getText().toString());

		payment.findViewById(R.id.pay_button).performClick();
		waitFor(() -> "Ожидается оплата".equals(text(payment, R.id.date_text)));
		// The payment screen's own drawer already shows the waiting label, so the row follows the
		// payment state on whichever screen hosts it.
		assertEquals("Ждём подтверждения оплаты…", paymentRowText(payment));
		// With a payment already waiting, a second tap opens a dialog whose text starts with the
		// timeout prefix instead of paying again.
		payment.findViewById(R.id.pay_button).performClick();
		assertTrue(texts(shownDialog().getWindow().getDecorView()).startsWith(payment.getString(R.string.payment_timeout_prefix)));

		// The server reports how many payments it marked; exactly one is expected here.
		assertEquals(1, server.markPaid("79990000001"));
		// The balance is polled, so the new label only shows as time is advanced.
		waitAsTimePasses(() -> paymentRowText(payment).equals("Оплата получена. Спасибо!"));
		assertFalse(payment.findViewById(R.id.pay_button).isShown());
		waitAsTimePasses(() -> "У вас нет неоплаченных разговоров".equals(text(payment, R.id.date_text)));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View paymentRow(Activity a) {
		ListView menu = (ListView) a.findViewById(R.id.left_menu).findViewById(android.R.id.list);
		// Child i stands for adapter position getFirstVisiblePosition() + i. For example, with the
		// first visible position at 2, child 0 is item 2.
		for (int i = 0; i < menu.getChildCount(); i++) {
			Object item = menu.getItemAtPosition(menu.getFirstVisiblePosition() + i);
			if (item instanceof MenuItem && ((MenuItem) item).type == MenuItemType.PAYMENT_STATUS) return menu.getChildAt(i);
		}
		return null;
	}

	private static String paymentRowText(Activity a) {
		View row = paymentRow(a);
		// An absent row gives "", so the waits keep polling instead of failing on null.
		return row == null ? "" : ((TextView) row.findViewById(R.id.label)).getText().toString();
	}
}
