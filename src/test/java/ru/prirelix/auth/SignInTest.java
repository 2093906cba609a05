package ru.prirelix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.ui.alarm.AlarmActivity;

public class SignInTest extends AuthHost {

	/** A number typed in full needs no "is this your phone?" question: on to the password and the first screen. */
	@Test
	public void signsInWithPhoneAndPassword() throws Exception {
		final Activity auth = loginScreen();
		submit(auth, "+79990000001");
		final String password = auth.getString(R.string.password);
		final TextView title = (TextView) auth.findViewById(R.id.title);
		waitFor(() -> password.equals(title.getText().toString()) || shownDialog() != null && !(shownDialog() instanceof ProgressDialog));
		assertEquals(password, title.getText().toString());
		assertNull(shownDialog());

		submit(auth, "1111");
		signInPause();
		assertEquals(AlarmActivity.class, follow(auth).getClass());
	}

	/** A number typed the national way is offered in full; "yes" signs in with that number. */
	@Test
	public void nationalNumberIsOfferedInFull() throws Exception {
		Activity auth = loginScreen();
		submit(auth, "+89990000002");
		AlertDialog question = waitForQuestion();
		assertTrue(texts(question.getWindow().getDecorView()).contains("+79990000002"));
		question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForStep(auth, R.string.password);

		submit(auth, "2222");
		signInPause();
		assertEquals(AlarmActivity.class, follow(auth).getClass());
	}
}
