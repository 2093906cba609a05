/*
 * Takes a known number through a wrong password, the restore dialog and the code-by-SMS step, then
 * asks again by call and signs in with the code the test server issued last. Each step waits on
 * something visible (title, dialog, toast) before acting, because the screen moves on
 * asynchronously.
 */
package ru.prirelix.auth;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.ui.alarm.AlarmActivity;

public class PasswordRestoreTest extends AuthHost {

	/**
	 * Wrong password → the restore dialog → a code by SMS; "no SMS?" → a call brings a new code,
	 * which signs in.
	 */
	@Test
	public void wrongPasswordRestoresByCodeAndCall() throws Exception {
		final Activity auth = loginScreen();
		submit(auth, "+79990000003");
		waitForStep(auth, R.string.password);
		submit(auth, "0000");
		AlertDialog wrong = waitForQuestion();
		// texts joins the dialog's visible strings with newlines, and the message is expected as
		// the second of them, so a change in the dialog's layout order breaks this check.
		assertEquals(auth.getString(R.string.wrong_password_text), texts(wrong.getWindow().getDecorView()).split("\n")[1]);
		wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStep(auth, R.string.wait_for_code);
		final String sms = auth.getString(R.string.code_sended);
		waitFor(() -> sms.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		auth.findViewById(R.id.restore).performClick();
		waitForQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final String call = auth.getString(R.string.call_accepted);
		waitFor(() -> call.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));

		// The number is passed without its plus sign, and the code is read after the call was
		// accepted, so it is the one the call brought.
		submit(auth, server.lastCode("79990000003"));
		signInPause();
		assertEquals(AlarmActivity.class, follow(auth).getClass());
	}
}
