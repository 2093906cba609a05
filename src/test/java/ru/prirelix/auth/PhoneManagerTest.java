/*
 * Walks the phone manager reached from the settings menu: adds a number, confirms it with the code
 * the test server recorded, moves the primary mark to it and back, then deletes it. After each
 * action waitForList polls until the rendered rows, each made of its name and status text, equal
 * the expected lines exactly, so a missing, extra or reordered row keeps the wait going.
 * contextItem lays the list out before tapping so that a row view exists to pass.
 */
package ru.prirelix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.activity.PhoneManagerActivity;
import ru.prirelix.ui.settings.SettingsActivity;

public class PhoneManagerTest extends AuthHost {

	/** Settings' menu → my phones: add a number and confirm it by code, make it (and back) primary, delete it. */
	@Test
	public void managesPhonesFromSettings() throws Exception {
		Activity first = signIn("79990000001", "1111");
		// The drawer is looked up among the support fragments of the signed-in first screen, and
		// follow then takes the screen the tap started.
		clickDrawerRow(first, first.getString(R.string.menu_settings));
		Activity settings = follow(first);
		assertEquals(SettingsActivity.class, settings.getClass());
		// Checking that the item exists first gives a plain failure before clickMenuItem is tried.
		assertNotNull(shadowOf(settings).getOptionsMenu().findItem(R.id.phones));
		shadowOf(settings).clickMenuItem(R.id.phones);
		final Activity phones = follow(settings);
		assertEquals(PhoneManagerActivity.class, phones.getClass());
		waitForList(phones, "+79990000001 Основной");

		findByText(phones.getWindow().getDecorView(), phones.getString(R.string.add_phone)).performClick();
		// shownDialog is read right after the click with no wait, so the add dialog has to appear
		// synchronously.
		AlertDialog add = shownDialog();
		((EditText) add.findViewById(R.id.value)).setText("+79990000055");
		add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The code dialog is told apart by its title, since the add dialog may still be the one
		// shown while the request runs.
		waitFor(() -> shownDialog() != null && phones.getString(R.string.confirm_phone_title).equals(title(shownDialog())));
		// The new number is listed unconfirmed while the code dialog is still open.
		waitForList(phones, "+79990000001 Основной", "+79990000055 Не подтверждён");
		AlertDialog code = shownDialog();
		((EditText) code.findViewById(R.id.value)).setText(server.lastCode("79990000055"));
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForList(phones, "+79990000001 Основной", "+79990000055");

		contextItem(phones, 1, R.string.make_primary_phone);
		waitForList(phones, "+79990000001", "+79990000055 Основной");

		contextItem(phones, 0, R.string.make_primary_phone);
		waitForList(phones, "+79990000001 Основной", "+79990000055");

		contextItem(phones, 1, R.string.delete_phone);
		shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForList(phones, "+79990000001 Основной");
	}

	private void waitForList(Activity phones, String... rows) throws Exception {
		// Rows are joined with newlines in adapter order, the same way rows builds its string, so
		// both sides compare line for line.
		final String want = String.join("\n", rows);
		final ListView list = (ListView) phones.findViewById(R.id.phone_list);
		waitFor(() -> want.equals(rows(list)));
	}

	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// A null adapter gives an empty string instead of failing, so the wait keeps polling until
		// the list is filled.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (i > 0) sb.append('\n');
			View row = list.getAdapter().getView(i, null, list);
			// trim drops the trailing space when the status text is empty, e.g. "+79990000001 "
			// becomes "+79990000001", which is how a non-primary confirmed number is expected.
			sb.append((((TextView) row.findViewById(R.id.field_name)).getText() + " " + ((TextView) row.findViewById(R.id.text)).getText()).trim());
		}
		return sb.toString();
	}

	/** A tap on a row opens its context menu; picks the item with this title. */
	private void contextItem(Activity phones, int position, int titleRes) throws Exception {
		ListView list = (ListView) phones.findViewById(R.id.phone_list);
		// Without a measure and layout pass the list has no child views, and getChildAt would give
		// no row to pass to performItemClick.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// getChildAt counts visible children, so the position matches the adapter position only
		// while the list sits at its top.
		View row = list.getChildAt(position);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
		idle();
		AlertDialog menu = shownDialog();
		String want = phones.getString(titleRes);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Menu items are compared by their string form against the resource title; when none
			// matches, the loop ends in an AssertionError.
			if (want.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context item " + want);
	}

	private static String title(AlertDialog d) {
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static View findByText(View v, String text) {
		// Depth-first and case-insensitive, so the first view whose text matches, in whatever
		// letter case, is returned; null means no match anywhere below v.
		if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findByText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}
}
