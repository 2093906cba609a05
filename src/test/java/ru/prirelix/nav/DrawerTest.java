package ru.prirelix.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.activity.AuthActivity;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.menu.MenuItemType;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.util.Preferences;

public class DrawerTest extends NavHost {

	private static final String PHONE = "79990000001";

	/** Each row of the drawer opens its screen, which then is the screen the app starts with. */
	@Test
	public void eachRowOpensItsScreen() throws Exception {
		Activity first = signIn(PHONE, "1111");
		for (MenuItemIdentifier id : new MenuItemIdentifier[] { MenuItemIdentifier.PROFILE, MenuItemIdentifier.SLEEPY,
				MenuItemIdentifier.TOP, MenuItemIdentifier.RECORDS_MY, MenuItemIdentifier.RECORDS_BEST,
				MenuItemIdentifier.RECORDS_FAVORITES, MenuItemIdentifier.HELP, MenuItemIdentifier.SETTINGS,
				MenuItemIdentifier.DEVELOPER, MenuItemIdentifier.ALARMS }) {
			ListView menu = openDrawer(first);
			int at = position(menu, id == MenuItemIdentifier.PROFILE ? MenuItemType.PROFILE : MenuItemType.ACTIVITY, id);
			tap(menu, at);
			Intent next = nextStarted(first);
			assertEquals(id.getActivityClass().getName(), next.getComponent().getClassName());
			first = open(next);
			assertEquals(id, new Preferences(app()).getCurrentDrawerRow());
		}
		assertEquals(AlarmActivity.class, first.getClass());
	}

	/** Profile row: the user's name and phone, the debt badge; the badge and the payment row open the payment screen. */
	@Test
	public void profileAndPaymentRowsShowTheDebt() throws Exception {
		Activity first = signIn(PHONE, "1111");
		// the balance the drawer asked for on attach has come back (user 1 owes for two talks, one over a week old)
		final ListView menu = openDrawer(first);
		final int paymentRow = position(menu, MenuItemType.PAYMENT_STATUS, null);
		waitFor(() -> first.getString(R.string.payment_demand).equals(
				((TextView) row(menu, paymentRow).findViewById(R.id.label)).getText().toString()));
		View profile = row(menu, position(menu, MenuItemType.PROFILE, null));
		assertEquals("Алексей", ((TextView) profile.findViewById(R.id.label)).getText().toString());
		assertEquals("+" + PHONE, ((TextView) profile.findViewById(R.id.phone)).getText().toString());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.balance_layout).getVisibility());
		assertEquals("-12руб.", ((TextView) profile.findViewById(R.id.balance_value)).getText().toString());

		profile.findViewById(R.id.balance_layout).performClick();
		assertEquals(PaymentStatusActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertEquals(MenuItemIdentifier.PAYMENT, new Preferences(app()).getCurrentDrawerRow());

		View payment = row(menu, paymentRow);
		payment.findViewById(R.id.inner_layout).performClick();
		assertEquals(PaymentStatusActivity.class.getName(), nextStarted(first).getComponent().getClassName());
	}

	/** The banner stored at the app's start shows in the drawer; a tap reports it and opens its target. */
	@Test
	public void menuBannerShowsAndOpensItsTarget() throws Exception {
		Activity first = signIn(PHONE, "1111");
		ListView menu = openDrawer(first);
		int at = position(menu, MenuItemType.BANNER, null);
		assertTrue("banner row", at >= 0);
		final View row = row(menu, at);
		final ImageView banner = (ImageView) row.findViewById(R.id.banner);
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		waitFor(() -> server.bannerReactions(PHONE).contains("1:seen"));

		banner.performClick();
		Intent target = nextStarted(first);
		// banner 1 leads to the robot market: the alarms screen on its second tab
		assertEquals(AlarmActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(1, target.getIntExtra("position", 0));
		waitFor(() -> server.bannerReactions(PHONE).contains("1:action_done"));
		assertEquals(-1, position(openDrawer(first), MenuItemType.BANNER, null));
	}

	/** Logout: confirmed, the server ends the session and drops this device's push token, then the login screen. */
	@Test
	public void logoutEndsTheSessionAndDropsThePushToken() throws Exception {
		Activity first = signIn(PHONE, "1111");
		// the push token the drawer registered on attach
		waitFor(() -> server.tokens(PHONE).size() == 1);
		ListView menu = openDrawer(first);
		tap(menu, position(menu, MenuItemType.ACTIVITY, MenuItemIdentifier.QUIT));
		AlertDialog confirm = shownDialog();
		assertNotNull(confirm);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitFor(() -> first.isFinishing());
		assertFalse(server.signedIn(PHONE));
		assertTrue(server.tokens(PHONE).isEmpty());
		assertEquals(AuthActivity.class.getName(), nextStarted(first).getComponent().getClassName());
		assertNull(new Preferences(app()).getProfile());
	}
}
