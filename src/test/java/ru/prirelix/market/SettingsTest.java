package ru.prirelix.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.activity.PhoneManagerActivity;
import ru.prirelix.api.domain.Lang;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.api.profile.GetStateMinutesCommand;
import ru.prirelix.api.profile.ProfileReadCommand;
import ru.prirelix.api.profile.TakeOffCommand;
import ru.prirelix.utils.DB;

/** Settings, from the side menu. */
public class SettingsTest extends MarketHost {

	/** Subscriptions and English are saved on the server; the cost text and the phones menu show. */
	@Test
	public void subscriptionsAndEnglishSaved() throws Exception {
		Activity settings = settings();
		assertEquals("Минута разговора стоит 3.00 руб., первые 5 сек — бесплатно.",
				((TextView) settings.findViewById(R.id.paid_minutes_title_3)).getText().toString());
		assertFalse(((CheckBox) settings.findViewById(R.id.subscription_sms)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.subscription_email)).isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.lang_english)).isChecked());

		// the second tap comes before the first is saved
		settings.findViewById(R.id.subscription_sms).performClick();
		settings.findViewById(R.id.subscription_email).performClick();
		waitFor(() -> profile().isSmsSubscription() && !profile().isSubscribed());
		settings.findViewById(R.id.lang_english).performClick();
		waitFor(() -> {
			for (Lang l : profile().getLangs()) if ("en".equals(l.getAlias())) return false;
			return true;
		});

		assertTrue(shadowOf(settings).getOptionsMenu().findItem(R.id.phones).isVisible());
		shadowOf(settings).clickMenuItem(R.id.phones);
		assertEquals(PhoneManagerActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	/** Paid minutes: switching off asks first; "leave" keeps them on, "turn off" saves it; a failed change is undone. */
	@Test
	public void paidMinutesOffOnlyAfterConfirmation() throws Exception {
		Activity settings = settings();
		CheckBox paid = (CheckBox) settings.findViewById(R.id.paid_minutes);
		assertTrue(paid.isChecked());
		paid.performClick();
		assertTrue(paid.isChecked());
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(paid.isChecked());
		assertTrue(new GetStateMinutesCommand(settings).getResponse().isActive());

		paid.performClick();
		shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(paid.isChecked());
		waitFor(() -> !new GetStateMinutesCommand(settings).getResponse().isActive());

		// once that is shown saved, with the server out of reach, turning them on again is undone
		final String saved = settings.getString(R.string.setting_saved);
		waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
		paid.performClick();
		waitFor(() -> !paid.isChecked());
	}

	/** Transport: robot calls by GSM instead of push, made from this device as the main one. */
	@Test
	public void transportSwitchedToGsm() throws Exception {
		CheckBox push = (CheckBox) settings().findViewById(R.id.transport_push);
		assertTrue(push.isChecked());
		push.performClick();
		waitFor(() -> "gsm".equals(new TakeOffCommand(app()).getResponse().getRobotTransport()));
		assertTrue(new TakeOffCommand(app()).getResponse().isMainClient());
	}

	/** Opens settings from the side menu once they have loaded. */
	private Activity settings() throws Exception {
		Activity alarms = signIn("79990000001", "1111");
		// the balance checked at start (its debt shows in the side menu) gives the cost text
		waitFor(() -> new DB(app()).GetPaymentCost() > 0);
		final Activity settings = fromMenu(alarms, "Настройки");
		waitFor(() -> settings.findViewById(R.id.root_layout).isShown() && settings.findViewById(R.id.paid_minutes_layout).isShown()
				&& ((CheckBox) settings.findViewById(R.id.paid_minutes)).isChecked());
		return settings;
	}

	private Profile profile() {
		return new ProfileReadCommand(app()).getResponse().getProfile();
	}
}
