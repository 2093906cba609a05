package ru.prirelix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.parse.PushService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import ru.prirelix.R;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.ui.records.MyRecordsListActivity;
import ru.prirelix.ui.records.RecordActivity;
import ru.prirelix.ui.robot.RobotPushActivity;
import ru.prirelix.util.Preferences;

public class PushTest extends PushHost {

	/** Signing in registers this device for pushes: channels "all" and its own, and the token on the server. */
	@Test
	public void signInRegistersPushToken() throws Exception {
		signIn("79990000001", "1111");
		waitFor(() -> !server.pushTokens("79990000001").isEmpty());
		String token = new Preferences(app()).getPushToken();
		assertEquals(Collections.singletonList(token), server.pushTokens("79990000001"));
		assertTrue(PushService.getSubscriptions(app()).contains("own" + token));
		assertTrue(PushService.getSubscriptions(app()).contains("all"));
	}

	/** A robot alarm push opens the ringing screen for its content and alarm. */
	@Test
	public void robotAlarmPushOpensCallScreen() throws Exception {
		signIn("79990000001", "1111");
		push(robotAlarm("robot_alarm", 1));
		Intent shown = started(RobotPushActivity.class);
		assertEquals(101, shown.getIntExtra("id", 0));
		assertEquals(1, shown.getIntExtra("alarm", 0));
		assertTrue(!shown.getBooleanExtra("us.local", true));
	}

	/** A push for an alarm the server can't confirm still rings; what failed goes to the server's log. */
	@Test
	public void unconfirmedAlarmPushRingsAndLogs() throws Exception {
		signIn("79990000001", "1111");
		push(robotAlarm("robot_alarm", 9));
		assertEquals(9, started(RobotPushActivity.class).getIntExtra("alarm", 0));
		assertEquals(Arrays.asList("error not_found AlarmCallInfoCommand not success during handleRobotPushAlarmInner",
				"error handleRobotPushAlarmInner callInfoResponse.getCallInfo() == null"), server.logs());
	}

	/** After a cancel push the alarm rings no more today, however late its push comes; other alarms still ring. */
	@Test
	public void cancelPushKeepsAlarmFromRinging() throws Exception {
		signIn("79990000001", "1111");
		push(robotAlarm("robot_alarm_cancel", 1));
		push(robotAlarm("robot_alarm", 1));
		finishBackgroundWork();
		assertNull(startedNow(RobotPushActivity.class));
		push(robotAlarm("robot_alarm", 2));
		assertEquals(2, started(RobotPushActivity.class).getIntExtra("alarm", 0));
	}

	/** A reset push takes the main-device role away: the alarm screen goes back to its "not the main device" page. */
	@Test
	public void resetPushEndsMainDevice() throws Exception {
		final Activity alarms = signIn("79990000001", "1111");
		final View tabs = alarms.findViewById(R.id.tpi_header);
		alarms.findViewById(R.id.button).performClick();
		waitFor(() -> tabs.getVisibility() == View.VISIBLE);
		push("{\"bd\":{\"t\":\"robot_push_reset\"}}");
		waitFor(() -> tabs.getVisibility() == View.GONE);
		assertTrue(texts(alarms.getWindow().getDecorView()).contains("не с основного устройства"));
	}

	/** A sync push names the robot and fetches the alarms again: the local alarms are set anew with that robot. */
	@Test
	public void syncPushReschedulesAlarmsWithRobot() throws Exception {
		final Activity alarms = signIn("79990000001", "1111");
		final View tabs = alarms.findViewById(R.id.tpi_header);
		alarms.findViewById(R.id.button).performClick();
		// the switch is done, and the screen's loads (the robot in use, as the server has it) are in before the push
		waitFor(() -> new Preferences(app()).isMainClient() && tabs.getVisibility() == View.VISIBLE
				&& !((FragmentActivity) alarms).getSupportLoaderManager().hasRunningLoaders());
		push("{\"bd\":{\"t\":\"robot_alarm_sync\",\"rid\":2}}");
		waitFor(() -> {
			ShadowAlarmManager am = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
				PushAlarm p = shadowOf(a.operation).getSavedIntent().getParcelableExtra("value");
				if (p.getRid() == 2 && p.getAid() == 1) return true;
			}
			return false;
		});
	}

	/**
	 * Other pushes become notifications with the sender's avatar; each opens its own screen, also when two
	 * of them open the same kind of screen (a comment on record 101, record 104 made public).
	 */
	@Test
	public void pushesBecomeNotificationsOpeningTheirOwnTargets() throws Exception {
		signIn("79990000001", "1111");
		push("{\"title\":\"Новый комментарий\",\"alert\":\"Ольга: Отлично!\",\"bd\":{\"t\":\"new_comment\",\"tid\":5,\"oid\":101,\"uid\":3,\"ts\":1700000000}}");
		push("{\"title\":\"Разговор опубликован\",\"alert\":\"Ваш разговор с Ольгой\",\"bd\":{\"t\":\"record_public\",\"tid\":104,\"uid\":3,\"ts\":1700000100}}");
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(1) != null && shadowOf(nm).getNotification(3) != null);
		Notification comment = shadowOf(nm).getNotification(1);
		assertEquals("Новый комментарий", shadowOf(comment).getContentTitle());
		assertEquals("Ольга: Отлично!", shadowOf(comment).getContentText());
		assertNotNull(comment.getLargeIcon());

		// the person taps the notifications: the test fires their PendingIntents, as the system would
		comment.contentIntent.send();
		Activity record = open(started(RecordActivity.class));
		waitFor(() -> texts(record.getWindow().getDecorView()).contains("Алексей и Мария"));
		shadowOf(nm).getNotification(3).contentIntent.send();
		Activity published = open(started(RecordActivity.class));
		waitFor(() -> texts(published.getWindow().getDecorView()).contains("Алексей и Ольга"));
		// Up from a screen a push opened goes to its declared parent
		shadowOf(published).clickMenuItem(android.R.id.home);
		assertEquals(MyRecordsListActivity.class.getName(), shadowOf(published).getNextStartedActivity().getComponent().getClassName());
	}

	private static String robotAlarm(String type, int aid) {
		return "{\"bd\":{\"t\":\"" + type + "\",\"rid\":1,\"cid\":10" + aid + ",\"aid\":" + aid + ",\"ct\":\"audio\","
				+ "\"link\":\"http://service.example/media/robots/1/content/10" + aid + ".mp3\",\"ts\":" + System.currentTimeMillis() / 1000 + "}}";
	}
}
