/*
 * Drives the live call screen the drawer opens when the server's modules include only_live:
 * calling and hanging up, hanging up while still connecting, the Wi-Fi requirement on mobile data
 * and the module that lifts it, and the reminder path through AlarmManager and a notification.
 * Each test sets the modules, the alarm and the active network before liveScreen, because the
 * screen reads them as it loads. The live button's text is the main signal of state: "Разбудить"
 * when no call runs, "Отбой" during one. hangUp runs after every test so that no connection
 * carries over.
 */
package ru.prirelix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import com.valvirix.zingaya.ZingayaAPI;
import com.valvirix.zingaya.ZingayaAPICallback;

import ru.prirelix.R;
import ru.prirelix.ui.sleepy.SleepyCustomActivity;
import ru.prirelix.util.Preferences;

/** The live call screen: the drawer's "sleepy" row when the server's modules say only_live. */
public class LiveCallTest extends Sleepers {

	/**
	 * The second test account; setting an alarm for it gives the screen someone awake to call.
	 */
	private static final String GIRL = "79990000002";

	/**
	 * Runs after each test, pass or fail, because instance() hands every test the same engine.
	 */
	@After
	public void hangUp() {
		// The VoIP stand-in keeps its connection for the whole JVM.
		ZingayaAPI.instance().disconnect();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected NetworkInfo of the given type becomes the active one; the screen reads it to
		// decide between calling and asking for Wi-Fi.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Signs in and, once the modules from /takeoff are in, opens the sleepers from the drawer. */
	private Activity liveScreen() throws Exception {
		Activity home = signIn("79990000001", "1111");
		// The only_live flag is stored only once the modules arrive after sign-in; the drawer row
		// opens the live screen just when it is set, so opening earlier could reach another
		// screen.
		waitFor(() -> new Preferences(app()).isOnlyLive());
		Activity s = sleepyFromDrawer(home);
		assertTrue(s instanceof SleepyCustomActivity);
		return s;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void waitForCall(final Activity s) throws Exception {
		// A call counts as placed only when the button reads "Отбой" and the timer shows some
		// text; the spinner must then be gone.
		waitFor(() -> text(s, R.id.live_button).equals("Отбой") && text(s, R.id.call_timer).length() > 0);
		assertEquals(View.GONE, s.findViewById(R.id.pb_loading).getVisibility());
	}

	@Test
	public void wakeSomeoneTalkAndDrop() throws Exception {
		server.setModules("only_live");
		server.alarmAt(GIRL, -2);
		network(ConnectivityManager.TYPE_WIFI);
		final Activity s = liveScreen();
		waitFor(() -> text(s, R.id.live_button).equals("Разбудить"));
		assertEquals("1 девушка", text(s, R.id.girl_awake_txt));
		// The counter of the other kind stays hidden, since only GIRL's account is awake.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.boy_awake_txt).getVisibility());

		s.findViewById(R.id.live_button).performClick();
		waitForCall(s);
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		s.findViewById(R.id.speaker_button).performClick();
		s.findViewById(R.id.mute_button).performClick();
		// Both toggles are checked through AudioManager, not through the buttons' look.
		assertTrue(audio.isSpeakerphoneOn());
		assertTrue(audio.isMicrophoneMute());

		s.findViewById(R.id.live_button).performClick();
		waitFor(() -> text(s, R.id.live_button).equals("Разбудить"));
		assertEquals(View.VISIBLE, s.findViewById(R.id.live_stats).getVisibility());
		// Ending the call turns the speakerphone off again, and the stats block shows.
		assertFalse(audio.isSpeakerphoneOn());
	}

	@Test
	public void dropWhileConnectingPlacesNoCall() throws Exception {
		server.setModules("only_live");
		server.alarmAt(GIRL, -2);
		network(ConnectivityManager.TYPE_WIFI);
		final Activity s = liveScreen();
		waitFor(() -> text(s, R.id.live_button).equals("Разбудить"));
		// Notes the engine's events on their way to the screen.
		final List<String> events = new CopyOnWriteArrayList<>();
		// A dynamic proxy of the callback interface notes each method's name and then forwards the
		// call to the screen, which implements that interface, so the screen reacts as before
		// while the test sees every event.
		ZingayaAPI.instance().setCallback((ZingayaAPICallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ZingayaAPICallback.class }, (p, m, args) -> {
					events.add(m.getName());
					return m.invoke(s, args);
				}));

		s.findViewById(R.id.live_button).performClick();
		// Runs the screen's tasks one by one, up to the moment it starts connecting.
		long end = System.currentTimeMillis() + 15000;
		// Main-looper tasks run one at a time so the loop stops as soon as the button reads
		// "Отбой", before connecting ends; idle() here could run on to a connected call. The sleep
		// when idle lets background threads post, and 15 seconds of wall time bounds the loop.
		while (!text(s, R.id.live_button).equals("Отбой") && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		s.findViewById(R.id.live_button).performClick();
		// Either event ends the wait, and the assertions then require that no call was connected
		// and the button is back to calling.
		waitFor(() -> events.contains("onConnectionClosed") || events.contains("onCallConnected"));
		idle();
		assertFalse(events.contains("onCallConnected"));
		assertEquals("Разбудить", text(s, R.id.live_button));
	}

	@Test
	public void mobileDataNeedsWifi() throws Exception {
		server.setModules("only_live");
		server.alarmAt(GIRL, -2);
		network(ConnectivityManager.TYPE_MOBILE);
		final Activity s = liveScreen();
		waitFor(() -> text(s, R.id.live_button).equals("Подключите Wi-Fi"));
		// On mobile data without the allowing module the alert says Wi-Fi is required, and the
		// button leads to the settings.
		assertEquals(s.getString(R.string.zyngaya_wifi_required), text(s, R.id.sleepy_alert));

		s.findViewById(R.id.live_button).performClick();
		// The screen starts the Wi-Fi settings for a result, which is why the return below goes
		// through receiveResult.
		Intent settings = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		// Back from the settings with Wi-Fi on.
		network(ConnectivityManager.TYPE_WIFI);
		// The result code is CANCELED, so the button flips only because the screen checks the
		// network again on return and finds the Wi-Fi set just before.
		shadowOf(s).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertEquals("Разбудить", text(s, R.id.live_button));
		assertEquals(View.GONE, s.findViewById(R.id.sleepy_alert_layout).getVisibility());
	}

	@Test
	public void mobileDataWhenTheServerAllowsIt() throws Exception {
		// only_live_allow_3g lets a call go over mobile data; the alert then warns instead of
		// blocking.
		server.setModules("only_live", "only_live_allow_3g");
		server.alarmAt(GIRL, -2);
		network(ConnectivityManager.TYPE_MOBILE);
		final Activity s = liveScreen();
		waitFor(() -> text(s, R.id.live_button).equals("Разбудить"));
		assertEquals(s.getString(R.string.zyngaya_gsm_alert), text(s, R.id.sleepy_alert));
		s.findViewById(R.id.live_button).performClick();
		waitForCall(s);
	}

	@Test
	public void subscribingRemindsAndTheReminderStartsTheCall() throws Exception {
		server.setModules("only_live");
		network(ConnectivityManager.TYPE_WIFI);
		final Activity s = liveScreen();
		// Nobody is awake: the button offers the next time someone wakes.
		waitFor(() -> text(s, R.id.live_button).startsWith("Разбудить через"));
		s.findViewById(R.id.live_button).performClick();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Отлично"));
		// The reminder is kept: the screen, opened again, tells how long is left.
		sleepyFromDrawer(s);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сможете разбудить через"));

		// At its time AlarmManager fires the reminder: a notification.
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms).getNextScheduledAlarm();
		// The reminder lies in the future; sending its operation fires it now instead of waiting
		// for its trigger time.
		assertTrue(reminder.getTriggerAtMs() > System.currentTimeMillis());
		reminder.operation.send();
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);

		// Its tap opens the live screen, which starts the call.
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		final Intent[] started = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so the lambda keeps the one it
		// took in a one-element array, which it can write to although it captures only final
		// variables.
		waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(SleepyCustomActivity.class.getName(), started[0].getComponent().getClassName());
		// The notification's PendingIntent reaches the screen through BackgroundService, which the
		// app runs; here the test opens what it started.
		final Activity call = open(started[0]);
		// Runs the main-looper tasks due within the next 500 ms, so what the screen starts on
		// opening can get going before waitForCall polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitForCall(call);
	}
}
