package ru.prirelix.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.prirelix.R;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.robot.RobotPushActivity;
import stubserver.StubServer;

public class StartupWorkTest extends PushHost {

	/**
	 * Start-up work reaches the drawer: after signing in, the balance and debt status; at the next start
	 * of the signed-in app (after the splash banner that takeoff named), the count of records waiting for
	 * the person's answer.
	 */
	@Test
	public void startupWorkReachesDrawer() throws Exception {
		Activity alarms = signIn("79990000001", "1111");
		finishBackgroundWork();
		String rows = rows(alarms);
		assertTrue(rows, rows.contains("Алексей\n☎\n+79990000001\n-12руб.\n"));
		assertTrue(rows, rows.contains("Звонки приостановлены, пока долг не оплачен."));
		assertTrue(rows, rows.contains("Мои разговоры\n") && !rows.contains("Мои разговоры\n  2  \n"));

		Activity splash = restart();
		assertEquals(SplashActivity.class, splash.getClass());
		splash.findViewById(R.id.closeBtn).performClick();
		final Activity first = show(nextStarted(splash));
		assertEquals(AlarmActivity.class, first.getClass());
		waitFor(() -> rows(first).contains("Мои разговоры\n  2  \n"));
	}

	/** A robot call nobody answered is reported by takeoff at the next start: a notification whose tap rings the call again. */
	@Test
	public void missedAlarmAtStartBecomesNotification() throws Exception {
		signIn("79990000001", "1111");
		finishBackgroundWork();
		server.alarmAt("79990000001", -10);
		app().onCreate();
		finishBackgroundWork();
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(88) != null);
		shadowOf(nm).getNotification(88).contentIntent.send();
		waitFor(() -> {
			Intent i = shadowOf(app()).peekNextStartedActivity();
			return i != null && RobotPushActivity.class.getName().equals(i.getComponent().getClassName());
		});
	}

	/** A profile changed elsewhere shows in the drawer's profile row once the drawer's screen has fetched it. */
	@Test
	public void fetchedProfileRefreshesDrawer() throws Exception {
		Activity alarms = signIn("79990000001", "1111");
		finishBackgroundWork();
		renameOnAnotherDevice("79990000001", "1111", "Алёша");
		final Activity again = openAlarmsFromDrawer(alarms);
		waitFor(() -> rows(again).contains("Алёша\n☎\n+79990000001\n"));
	}

	/** When the balance can't be had (the server lost the session), the drawer keeps the debt it knew. */
	@Test
	public void failedBalanceKeepsKnownDebt() throws Exception {
		Activity alarms = signIn("79990000001", "1111");
		finishBackgroundWork();
		server.stop();
		server = StubServer.start(System.getProperty("stub.ip", "127.0.0.1"), 80, 443);
		Activity again = openAlarmsFromDrawer(alarms);
		finishBackgroundWork();
		String rows = rows(openAlarmsFromDrawer(again));
		assertTrue(rows, rows.contains("Алексей\n☎\n+79990000001\n-12руб.\n"));
	}

	/** Taps the drawer's alarms row and opens the screen it starts. */
	private Activity openAlarmsFromDrawer(Activity from) throws Exception {
		ListView drawer = drawer(from);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			TextView label = (TextView) row.findViewById(R.id.label);
			if (label != null && "Будильники".equals(label.getText().toString())) drawer.performItemClick(row, i, 0);
		}
		Activity next = open(nextStarted(from));
		assertEquals(AlarmActivity.class, next.getClass());
		return next;
	}

	private static ListView drawer(Activity a) {
		return ((ListFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.left_menu)).getListView();
	}

	/** The texts of the drawer's rows, one a line (the drawer itself may be closed, its rows past the screen's end). */
	private static String rows(Activity a) {
		ListView drawer = drawer(a);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) collect(drawer.getAdapter().getView(i, null, drawer), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	/**
	 * The app starts again with the person signed in (a new process). Its start-up work runs on its own
	 * threads and ends after the first screen is up, as on a device: the screens here are built before
	 * the services run. Returns the first screen that waits for the person.
	 */
	private Activity restart() throws Exception {
		app().onCreate();
		Intent next = launcherIntent();
		Activity a = null;
		while (next != null) {
			a = show(next);
			next = nextStarted(a);
		}
		return a;
	}

	/** Builds and shows the screen, and leaves the services it starts for later. */
	private static Activity show(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The person changes their name elsewhere (another device), through the server's API. */
	private static void renameOnAnotherDevice(String phone, String password, String name) throws Exception {
		String cookie = post("/auth/login", "{\"login\":\"" + phone + "\",\"password\":\"" + password + "\"}", null)
				.getHeaderField("Set-Cookie").split(";")[0];
		assertEquals(200, post("/auth/profile/update", "{\"name\":\"" + name + "\"}", cookie).getResponseCode());
	}

	private static HttpURLConnection post(String path, String json, String cookie) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://service.example" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		c.getResponseCode();
		return c;
	}
}
