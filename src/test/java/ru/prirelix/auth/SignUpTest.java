/*
 * Registers a number the server does not know: the login screen waits for a code, the test asks
 * for it by call, and entering it starts the registration form. The form is submitted empty to
 * check the listed errors, filled row by row through the dialog each row opens, then submitted
 * again; its OK result is handed back to the login screen, which goes on to the splash. The test
 * then waits until preferences hold the main-client flag and the profile. A second test opens the
 * form directly to check the e-mail row keeps a long suffix.
 */
package ru.prirelix.auth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.activity.RegistrationActivity;
import ru.prirelix.api.domain.Profile;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.util.Preferences;

public class SignUpTest extends AuthHost {

	/**
	 * A new number: code (asked for by call) → registration form, whose missing fields are listed
	 * → register → takeoff, this device made main → the first screen.
	 */
	@Test
	public void newNumberRegisters() throws Exception {
		final Activity auth = loginScreen();
		submit(auth, "+79990000077");
		waitForStep(auth, R.string.wait_for_code);
		auth.findViewById(R.id.restore).performClick();
		waitForQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String call = auth.getString(R.string.call_accepted);
		waitFor(() -> call.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		submit(auth, server.lastCode("79990000077"));
		// peek leaves the started intent queued, so nextStarted on the next line can still take
		// it.
		waitFor(() -> nextStartedPeek(auth));
		Intent form = nextStarted(auth);
		assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());

		Activity reg = open(form);
		reg.findViewById(R.id.registerBtn).performClick();
		idle();
		// The empty form reports its missing fields in one list dialog, one line each, in the
		// order the assertion expects.
		AlertDialog errors = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Укажите свое имя", "Укажите e-mail", "Укажите пароль", "Укажите пол", "Укажите дату рождения"),
				Arrays.asList(texts(errors.getListView()).split("\n")));
		errors.dismiss();

		editRow(reg, 0, "Иван");
		editRow(reg, 1, "ivan@example.ru");
		row(reg, 2);
		// Picks the second choice in the dialog the sex row opens; the profile check at the end
		// expects sex 1.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		row(reg, 3);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so 4 is May, matching the 1990-05-15 expected below.
		date.getDatePicker().updateDate(1990, 4, 15);
		date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		editRow(reg, 4, "secret");
		reg.findViewById(R.id.registerBtn).performClick();
		// The form finishing is what shows registration succeeded; its result code is checked
		// right after.
		waitAsTimePasses(() -> reg.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

		// The two screens were opened apart, so the result is handed back by hand with the same
		// intent the login screen started.
		shadowOf(auth).receiveResult(form, Activity.RESULT_OK, null);
		assertEquals(SplashActivity.class.getName(), nextStarted(auth).getComponent().getClassName());
		waitFor(() -> new Preferences(app()).isMainClient() && new Preferences(app()).getProfile() != null);
		// The profile as the server now holds it (fetched after sign-up).
		Profile me = new Preferences(app()).getProfile();
		assertEquals("Иван ivan@example.ru 1 1990-05-15", me.getName() + " " + me.getEmail() + " " + me.getSex() + " "
				+ new SimpleDateFormat("yyyy-MM-dd").format(me.getBirthdate()));
	}

	/** The form takes a mail whose suffix is longer than four letters. */
	@Test
	public void formTakesLongMailSuffix() throws Exception {
		// Opens the form directly with the login extra, skipping the code steps the first test
		// goes through.
		final Activity reg = open(new Intent(app(), RegistrationActivity.class).putExtra("login", "79990000078"));
		editRow(reg, 1, "ivan@example.online");
		ListView list = (ListView) reg.findViewById(R.id.profile_list);
		assertEquals("ivan@example.online",
				((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());
	}

	private void row(Activity reg, int position) {
		ListView list = (ListView) reg.findViewById(R.id.profile_list);
		// The row's position is also passed as its item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private void editRow(Activity reg, int position, String value) {
		row(reg, position);
		// The row tap, run by idle, has just opened this dialog, so the latest dialog is the one
		// to fill.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.value)).setText(value);
		d.getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
