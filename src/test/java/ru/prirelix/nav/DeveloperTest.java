package ru.prirelix.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.ui.StartActivity;
import ru.prirelix.ui.developer.DeveloperActivity;
import ru.prirelix.ui.robot.RobotPushActivity;
import ru.prirelix.util.Preferences;

public class DeveloperTest extends NavHost {

	/**
	 * The developer page is reached from the drawer only by the profile ids MenuHelper.isDeveloper
	 * lists (the drawer test opens it so for user 1); that check stays, and these tests open the
	 * screen directly behind it.
	 */
	private Activity developerPage() throws Exception {
		return open(new Intent(app(), DeveloperActivity.class));
	}

	/** Log in as another user by id; that user, no developer, is refused the next switch by phone. */
	@Test
	public void logInAsAnotherUser() throws Exception {
		signIn("79990000001", "1111");
		finishBackgroundWork(); // sign-in's profile fetch is in before the switch
		Activity page = developerPage();
		((EditText) page.findViewById(R.id.user_id)).setText("2");
		page.findViewById(R.id.sudo_button).performClick();
		waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
		assertEquals(StartActivity.class.getName(), nextStarted(page).getComponent().getClassName());
		assertEquals(2, new Preferences(app()).getProfile().getId());
		assertTrue(server.signedIn("79990000002"));

		final Activity again = developerPage();
		((EditText) again.findViewById(R.id.user_phone)).setText("79990000003");
		again.findViewById(R.id.sudo_button).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > 1);
		assertNull(nextStarted(again));
		assertEquals("79990000003", ((TextView) again.findViewById(R.id.user_phone)).getText().toString());
		assertEquals(2, new Preferences(app()).getProfile().getId());
		assertFalse(server.signedIn("79990000003"));
	}

	/** Local alarms are added and removed; a test robot alarm rings with the chosen robot; the audio cache is cleared. */
	@Test
	public void robotAlarmsAndTheAudioCache() throws Exception {
		noonHere();
		Activity first = signIn("79990000001", "1111");
		// robot alarms ring on the account's main device: the first screen offers to make this one it
		for (android.view.View v : first.getWindow().getDecorView().getTouchables()) {
			if (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase("Сделать основным")) v.performClick();
		}
		waitFor(() -> new Preferences(app()).isMainClient() && !new AlarmService(app()).getActiveAlarms().isEmpty());
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);

		Activity page = developerPage();
		page.findViewById(R.id.remove_local_alarms).performClick();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
		page.findViewById(R.id.add_local_alarm).performClick();
		// user 1's one active alarm: ten minutes and one minute before it, and the late local push
		assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
		page.findViewById(R.id.remove_local_alarms).performClick();
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		((Spinner) page.findViewById(R.id.robot_spinner)).setSelection(8); // "Робот Будя", robot 1
		page.findViewById(R.id.push_button).performClick();
		waitFor(() -> {
			Intent i = shadowOf(app()).peekNextStartedActivity();
			return i != null && RobotPushActivity.class.getName().equals(i.getComponent().getClassName());
		});
		Intent ring = shadowOf(app()).getNextStartedActivity();
		assertEquals(1846052, ring.getIntExtra("alarm", 0));
		assertEquals(1, new AlarmService(app()).getRobotId());

		File cached = new File(app().getExternalFilesDir(null), "robot/1/audio_cache/101.mp3");
		cached.getParentFile().mkdirs();
		assertTrue(cached.exists() || cached.createNewFile());
		page.findViewById(R.id.clear_alarms_cache).performClick();
		assertFalse(cached.exists());
	}
}
