package ru.prirelix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.api.domain.Alarm;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.ui.alarm.AlarmEditActivity;
import ru.prirelix.ui.plus.PlusSplashActivity;
import ru.prirelix.ui.plus.PlusTutorialActivity;

public class AlarmEditTest extends AlarmHost {

	/** Menu "add", 07:58 rounds to 08:00 and is saved; the first active alarm brings the Plus tutorial, once. */
	@Test
	public void addAlarmRoundsTimeAndShowsTutorialOnce() throws Exception {
		final Activity list = mainList("79990000061", "6161");
		shadowOf(list).clickMenuItem(R.id.add);
		Intent add = nextStarted(list);
		assertEquals(AlarmEditActivity.class.getName(), add.getComponent().getClassName());
		save(list, add, 7, 58);
		waitFor(() -> row(list, "08:00") != null);
		Intent tutorial = nextStarted(list);
		assertEquals(PlusTutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		open(tutorial).finish();
		// saved with the default robot, the list turns to the robot tab; back to the time tab
		assertEquals(1, pager(list).getCurrentItem());
		pager(list).setCurrentItem(0);
		shadowOf(list).clickMenuItem(R.id.add);
		save(list, nextStarted(list), 23, 59);
		waitFor(() -> row(list, "00:00") != null);
		assertNull(nextStarted(list));
	}

	/** Without Plus a fourth active alarm is refused with need_premium, which opens the Plus offer. */
	@Test
	public void fourthActiveAlarmOpensPlusOffer() throws Exception {
		final Activity list = mainList("79990000001", "1111");
		for (int h = 5; h <= 6; h++) {
			pager(list).setCurrentItem(0);
			shadowOf(list).clickMenuItem(R.id.add);
			save(list, nextStarted(list), h, 0);
		}
		waitFor(() -> row(list, "06:00") != null);
		pager(list).setCurrentItem(0);
		shadowOf(list).clickMenuItem(R.id.add);
		final Activity edit = open(nextStarted(list));
		edit.findViewById(R.id.save).performClick();
		waitFor(() -> {
			Intent i = nextStarted(edit);
			return i != null && i.getComponent().getClassName().equals(PlusSplashActivity.class.getName());
		});
		assertFalse(edit.isFinishing());
	}

	/** A list click edits the alarm, its switch turns it off and on (the fourth refused), the menu deletes it. */
	@Test
	public void editSwitchAndDelete() throws Exception {
		final Activity list = mainList("79990000001", "1111");
		save(list, edit(list, "07:30"), 6, 45);
		waitFor(() -> row(list, "06:45") != null);
		assertNull(row(list, "07:30"));

		((CompoundButton) row(list, "06:45").findViewById(R.id.switch_control)).performClick();
		waitFor(() -> new AlarmService(app()).getActiveAlarms().isEmpty());
		((CompoundButton) row(list, "06:45").findViewById(R.id.switch_control)).performClick();
		waitFor(() -> new AlarmService(app()).getActiveAlarms().size() == 1);

		Intent started = edit(list, "06:45");
		final Activity edit = open(started);
		shadowOf(edit).clickMenuItem(R.id.delete);
		AlertDialog confirm = shownDialog();
		assertNotNull(confirm);
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(edit::isFinishing);
		shadowOf(list).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		waitFor(() -> row(list, "10:00") != null && row(list, "06:45") == null);
	}
}
