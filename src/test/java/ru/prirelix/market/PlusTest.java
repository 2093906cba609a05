/*
 * Tests the Plus offer and the Plus intro. The offer test reaches the offer from a paid robot's
 * page: setRobotOpens taps set and drains started intents until one names the expected screen.
 * Once the server marks the payment paid, setting the robot succeeds. The intro test logs out
 * through the side menu, goes through the two-step login again and checks that the intro appears
 * exactly once.
 */
package ru.prirelix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.activity.AuthActivity;
import ru.prirelix.ui.menu.MenuItem;
import ru.prirelix.ui.plus.PlusIntroActivity;
import ru.prirelix.ui.plus.PlusSplashActivity;

/** Plus: the intro and the offer. */
public class PlusTest extends MarketHost {

	/** The offer opened by need_premium: state, prices, pay link; it stays unpaid until the payment is marked paid. */
	@Test
	public void offerOnNeedPremiumStaysUnpaidUntilPaid() throws Exception {
		Activity list = robotList("79990000001", "1111");
		final Activity page = robotPage(list, "Афоризмы");
		// For a paid robot that has not been bought, set is answered by opening the offer, which
		// is then opened as an activity.
		final Activity offer = open(setRobotOpens(page, PlusSplashActivity.class.getName()));
		// Both the button and a non-empty state text are awaited, since the state is filled in
		// only once loaded.
		waitFor(() -> offer.findViewById(R.id.pay_card).isShown() && ((TextView) offer.findViewById(R.id.plus_state)).length() > 0);
		assertEquals("Plus не подключён", ((TextView) offer.findViewById(R.id.plus_state)).getText().toString());
		assertEquals("Оплатить картой: 99 руб. в месяц", ((Button) offer.findViewById(R.id.pay_card)).getText().toString());
		assertEquals("Оплатить по SMS: 129 руб. в месяц", ((Button) offer.findViewById(R.id.pay_sms)).getText().toString());

		offer.findViewById(R.id.pay_card).performClick();
		// startedFor skips any other started intents until one with the view action appears.
		assertEquals("http://service.example/billing/pay/1/", startedFor(offer, Intent.ACTION_VIEW).getDataString());

		// Set is tapped again before paying, and it still opens the offer: the robot stays unpaid
		// until the payment is marked.
		setRobotOpens(page, PlusSplashActivity.class.getName());
		assertEquals(1, server.markPaid("79990000001"));
		// Now that the payment is marked paid, set no longer leads to the offer; the page finishes
		// and the toast confirms.
		page.findViewById(R.id.set_button).performClick();
		waitFor(page::isFinishing);
		assertEquals("Робот установлен", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * A user signing in again after logging out (which forgets what was shown) gets the intro once;
	 * it goes on to the first screen, and the next start skips it.
	 */
	@Test
	public void introOnceAfterSigningInAgain() throws Exception {
		Activity alarms = signIn("79990000001", "1111");
		ListView menu = (ListView) alarms.findViewById(R.id.left_menu).findViewById(android.R.id.list);
		// The loop does not stop after the click; only the row with the logout label is clicked.
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getItemAtPosition(i) instanceof MenuItem && "Выйти".equals(((MenuItem) menu.getItemAtPosition(i)).label)) {
				menu.performItemClick(null, i, i);
			}
		}
		// Logging out asks for confirmation first.
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Intent[] login = new Intent[1];
		// Each poll takes the next started intent, so intents for other screens are dropped until
		// the login screen's intent comes.
		waitFor(() -> (login[0] = nextStarted(alarms)) != null && login[0].getComponent().getClassName().equals(AuthActivity.class.getName()));
		final Activity auth = open(login[0]);
		nextStarted(auth); // the first-run tutorial over the login screen is left aside
		final TextView title = (TextView) auth.findViewById(R.id.title);
		((EditText) auth.findViewById(R.id.login)).setText("+79990000001");
		auth.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> auth.getString(R.string.password).equals(title.getText().toString()));
		((EditText) auth.findViewById(R.id.login)).setText("1111");
		auth.findViewById(R.id.loginBtn).performClick();
		signInPause();
		// The first screen reached after this login must be the intro.
		Activity intro = follow(auth);
		assertEquals(PlusIntroActivity.class.getName(), intro.getClass().getName());

		intro.findViewById(R.id.continue_button).performClick();
		// Continuing from the intro leads to another screen.
		assertNotEquals(PlusIntroActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		// A fresh launch no longer starts the intro.
		assertNotEquals(PlusIntroActivity.class.getName(), nextStarted(open(launcherIntent())).getComponent().getClassName());
	}

	/**
	 * Taps set and polls started intents, keeping the last one read. Intents for other screens are
	 * consumed along the way, and the one naming the given screen is returned.
	 */
	private Intent setRobotOpens(final Activity page, final String screen) throws Exception {
		page.findViewById(R.id.set_button).performClick();
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			found[0] = nextStarted(page);
			return found[0] != null && found[0].getComponent().getClassName().equals(screen);
		});
		return found[0];
	}
}
