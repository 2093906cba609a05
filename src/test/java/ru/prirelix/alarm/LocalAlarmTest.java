/*
 * Checks that switching on an alarm in the list puts it into AlarmManager, that a time-zone change
 * or a boot sets it again, and that bundled audio is copied out of the assets. The alarm tests
 * first move the device to about noon, sign in through mainList and switch on the 10:00 row. They
 * then read trigger times through scheduled(), which sorts them so the three times (ten minutes
 * early, one minute early, on the minute) can be compared by position.
 */
package ru.prirelix.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.prirelix.R;

public class LocalAlarmTest extends AlarmHost {

	/**
	 * Sorted ascending, so index 0 is the ten-minute-early alarm and index 2 the alarm on the
	 * minute.
	 */
	private List<Long> scheduled() {
		List<Long> l = new ArrayList<Long>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			l.add(a.triggerAtTime);
		}
		java.util.Collections.sort(l);
		return l;
	}

	/** The list schedules an active alarm (10 and 1 minute early, and on the minute); a time-zone change moves them. */
	@Test
	public void alarmsAreScheduledAndFollowTimeZoneChange() throws Exception {
		noonHere();
		final Activity list = mainList("79990000061", "6161");
		((CompoundButton) row(list, "10:00").findViewById(R.id.switch_control)).performClick();
		waitFor(() -> scheduled().size() == 3);
		List<Long> before = scheduled();
		// Ten minutes early minus one minute early leaves a nine-minute gap.
		assertEquals(9 * 60000, before.get(1) - before.get(0));
		assertEquals(60000, before.get(2) - before.get(1));
		assertEquals(0, before.get(2) % 60000);

		TimeZone zone = TimeZone.getDefault();
		// Moves the zone two hours east; a raw offset of +3 h becomes +5 h.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(zone.getRawOffset() / 1000 + 2 * 3600)));
		app().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		idle();
		List<Long> after = scheduled();
		assertEquals(3, after.size());
		// The local wall time stays, so the instant moves by old offset minus new: +3 h to +5 h
		// gives -7 200 000 ms.
		long shift = zone.getOffset(before.get(2)) - TimeZone.getDefault().getOffset(after.get(2));
		assertEquals(shift, after.get(2) - before.get(2));
	}

	/** After a boot the app starts (the boot broadcast reaches it) and its start-up alarm fetch schedules the alarms again. */
	@Test
	public void bootSchedulesAlarmsAgain() throws Exception {
		noonHere();
		final Activity list = mainList("79990000061", "6161");
		((CompoundButton) row(list, "10:00").findViewById(R.id.switch_control)).performClick();
		waitFor(() -> scheduled().size() == 3);
		List<Long> before = scheduled();
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Cancels every alarm, so only the boot path below can bring them back.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) am.cancel(a.operation);
		assertTrue(scheduled().isEmpty());

		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		assertEquals(1, app().getPackageManager().queryBroadcastReceivers(boot.setPackage(app().getPackageName()), 0).size());
		app().sendBroadcast(boot);
		// Runs onCreate by hand, as the process the broadcast starts would; its start-up fetch
		// sets the alarms.
		app().onCreate(); // the process the broadcast starts
		waitFor(() -> scheduled().size() == 3);
		assertEquals(before, scheduled());
	}

	/** The bundled ringtone and default audio are copied from the assets at start. */
	@Test
	public void bundledAudioIsCopiedAtStart() throws Exception {
		for (String name : new String[] { "ringtone.mp3", "default_audio.mp3" }) {
			File copy = new File(app().getFilesDir(), "robot/" + name);
			InputStream asset = app().getAssets().open(name);
			// The buffer is sized from the copy, so one read must fill it exactly, and the -1
			// check below proves the asset has no bytes left over.
			byte[] bytes = new byte[(int) copy.length()];
			assertEquals(copy.length(), asset.read(bytes));
			assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
			assertEquals(-1, asset.read());
		}
	}
}
