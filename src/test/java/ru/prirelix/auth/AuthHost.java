package ru.prirelix.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import ru.prirelix.Host;
import ru.prirelix.R;

/** Steps on the login screen, as a person takes them, for the sign-in, sign-up and restore tests. */
public abstract class AuthHost extends Host {

	/** From the launcher to the login screen of a new install, once GeoIP has filled the country code. */
	protected Activity loginScreen() throws Exception {
		final Activity auth = open(nextStarted(open(launcherIntent())));
		nextStarted(auth); // the first-run tutorial over the login screen is left aside
		waitFor(() -> field(auth).getText().toString().equals("+7"));
		return auth;
	}

	protected static EditText field(Activity auth) {
		return (EditText) auth.findViewById(R.id.login);
	}

	/** Types into the one field and presses the button under it. */
	protected void submit(Activity auth, String text) {
		field(auth).setText(text);
		auth.findViewById(R.id.loginBtn).performClick();
	}

	/** Waits until the screen asks for the step titled {@code titleRes}. */
	protected void waitForStep(final Activity auth, int titleRes) throws Exception {
		final String title = auth.getString(titleRes);
		waitFor(() -> title.equals(((TextView) auth.findViewById(R.id.title)).getText().toString()));
	}

	/** Waits for a dialog that asks something (not the progress one) and returns it. */
	protected AlertDialog waitForQuestion() throws Exception {
		waitFor(() -> shownDialog() != null && !(shownDialog() instanceof ProgressDialog));
		return shownDialog();
	}

	/** Whether the screen has started another one (without taking it). */
	protected static boolean nextStartedPeek(Activity a) {
		return org.robolectric.Shadows.shadowOf(a).peekNextStartedActivity() != null;
	}
}
