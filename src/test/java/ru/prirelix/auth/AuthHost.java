package ru.prirelix.auth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.ui.menu.LeftMenuFragment;
import ru.prirelix.ui.menu.MenuItem;

/** Steps a person takes on the login screen and in the drawer, for the tests of sign-in, sign-up, start and phones. */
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
		return shadowOf(a).peekNextStartedActivity() != null;
	}

	/** Taps the drawer row with this label on a root screen. */
	protected void clickDrawerRow(Activity a, String label) {
		for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) {
			if (!(f instanceof LeftMenuFragment)) continue;
			ListView list = ((LeftMenuFragment) f).getListView();
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Object item = list.getAdapter().getItem(i);
				if (item instanceof MenuItem && label.equals(((MenuItem) item).label)) {
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no drawer row " + label);
	}
}
