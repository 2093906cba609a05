package ru.prirelix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.prirelix.R;
import ru.prirelix.api.alarm.AlarmCallInfoCommand;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.robot.RobotPushActivity;

public class RobotCallTest extends AlarmHost {

	private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private File failing;

	@Before
	public void media() {
		// MediaPlayer's part: every file plays 3 s; a file whose path holds `failing` reports an error.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
			if (failing != null && ds.equals(DataSource.toDataSource(failing.getAbsolutePath()))) info.scheduleErrorAtOffset(500, 1, -1004);
			return info;
		});
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** Whether the call screen's sound service now plays this file. */
	private boolean plays(File f) {
		for (ShadowMediaPlayer p : players) {
			if (p.getState() == ShadowMediaPlayer.State.STARTED && DataSource.toDataSource(f.getAbsolutePath()).equals(p.getDataSource())) return true;
		}
		return false;
	}

	private boolean playsNothing() {
		for (ShadowMediaPlayer p : players) {
			if (p.getState() == ShadowMediaPlayer.State.STARTED) return false;
		}
		return true;
	}

	private File robotFile(String name) {
		return new File(app().getExternalFilesDir(null), "robot/1/" + name);
	}

	/** The alarm switched on in the main device's list is scheduled; the silent early alarm fetches the content, the alarm itself rings. */
	private Activity ringing() throws Exception {
		noonHere();
		final Activity list = mainList("79990000061", "6161");
		((CompoundButton) row(list, "10:00").findViewById(R.id.switch_control)).performClick();
		waitFor(() -> shadowOf(alarmManager()).getScheduledAlarms().size() == 3);
		ShadowAlarmManager.ScheduledAlarm silent = null, loud = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
			PushAlarm push = shadowOf(a.operation).getSavedIntent().getParcelableExtra("value");
			if (push.isSilentMode()) silent = a; else loud = a;
		}
		silent.operation.send();
		waitFor(() -> robotFile("audio_cache/101.mp3").exists());
		loud.operation.send();
		final Activity screen = open(started(RobotPushActivity.class));
		waitFor(() -> plays(robotFile("ringtone.mp3")));
		assertTrue(texts(screen.getWindow().getDecorView()).contains("ВХОДЯЩИЙ ВЫЗОВ"));
		assertTrue(texts(screen.getWindow().getDecorView()).contains("Робот Будя"));
		return screen;
	}

	/** The next activity of this class that the app started (from a service as well), running its services meanwhile. */
	private Intent started(Class<?> cls) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			runServices();
			Intent i = shadowOf(app()).getNextStartedActivity();
			if (i != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		throw new AssertionError("not started: " + cls);
	}

	private AlarmManager alarmManager() {
		return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
	}

	/** Drags the glow pad's handle from its centre onto a target (0 right, 2 left). */
	private static void swipe(View pad, int target) {
		float cx = pad.getWidth() / 2f, cy = pad.getHeight() / 2f, x = target == 0 ? pad.getWidth() : 0;
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, cy, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, cy, 0));
	}

	private boolean called(Activity a) throws Exception {
		AlarmCallInfoCommand cmd = new AlarmCallInfoCommand(a);
		cmd.setAlarmId(new ru.prirelix.srv.AlarmService(app()).getActiveAlarms().get(0).getId());
		return cmd.getResponse().getCallInfo().isCalled();
	}

	/** Answer plays the robot's content and reports the call; speaker, end, rewind, close to the list. */
	@Test
	public void alarmRingsAndAnswerPlaysContent() throws Exception {
		final Activity screen = ringing();
		swipe(screen.findViewById(R.id.incomingCallWidget), 0);
		waitFor(() -> plays(robotFile("audio_cache/101.mp3")));
		waitFor(() -> called(screen));
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.speaker_button).performClick();
		assertTrue(audio.isSpeakerphoneOn());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Разговор завершен"));
		screen.findViewById(R.id.rewind_button).performClick();
		waitFor(() -> plays(robotFile("audio_cache/101.mp3")));

		screen.findViewById(R.id.close_button).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(AlarmActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		runServices();
		assertTrue(playsNothing());
	}

	/** Decline closes the call screen and stops the ringing; the alarm is not reported as called. */
	@Test
	public void declineEndsTheCall() throws Exception {
		final Activity screen = ringing();
		swipe(screen.findViewById(R.id.incomingCallWidget), 2);
		assertTrue(screen.isFinishing());
		assertFalse(called(screen));
	}

	/** Ten minutes without an answer leave a missed-alarm notification whose tap opens the call screen again. */
	@Test
	public void unansweredCallLeavesMissedAlarmNotification() throws Exception {
		final Activity screen = ringing();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(screen.isFinishing());
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification missed = shadowOf(nm).getNotification(88);
		assertNotNull(missed);
		missed.contentIntent.send();
		Intent again = started(RobotPushActivity.class);
		assertTrue(again.getBooleanExtra("us.local", false));
	}

	/** A content that fails to play is reported to the call screen (ERROR), which then ends the talk. */
	@Test
	public void playbackErrorReachesTheCallScreen() throws Exception {
		failing = robotFile("audio_cache/101.mp3");
		final Activity screen = ringing();
		swipe(screen.findViewById(R.id.incomingCallWidget), 0);
		waitFor(() -> plays(failing));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Разговор завершен"));
		boolean reported = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("FlurryAgent")) {
			reported |= l.msg.contains("lrobots_content_play_error");
		}
		assertTrue(reported);
	}
}
