package ru.prirelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import ru.prirelix.api.PrirelixAPI;
import stubserver.StubServer;

/**
 * The app's host here: does what Android does to run the app, under Robolectric, with the
 * replacement server (stubs/) on this machine. {@link Start} is the README's start command;
 * tests extend this class for its part of the host (launch, started activities and services, the
 * main looper) and its server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Host {

	protected StubServer server;

	/**
	 * The screens and services this test opened: they are closed after it, as ending the app would. A started
	 * service is one instance that gets its commands in order, as Android keeps it (the background service's
	 * requests run one after another on its thread).
	 */
	private final List<ActivityController<? extends Activity>> opened = new ArrayList<ActivityController<? extends Activity>>();
	protected final Map<Class<?>, Service> startedServices = new LinkedHashMap<Class<?>, Service>();
	private int startId;
	private final Set<Long> finished = new HashSet<Long>();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(System.getProperty("stub.ip", "127.0.0.1"), 80, 443);
		newInstall();
	}

	@After
	public void stopServer() throws Exception {
		for (int i = opened.size() - 1; i >= 0; i--) {
			try {
				opened.get(i).pause().stop().destroy();
			} catch (RuntimeException alreadyClosed) {
				// the app finished it itself
			}
		}
		// The app's process ends with the test: loaders still waiting (the robot-defaults wait sleeps a minute) must
		// not hold the loader threads, a pool all tests share, for the next tests.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().startsWith("ModernAsyncTask")) t.interrupt();
		}
		// Work the app's services still do runs on with this install's API client; let it end first.
		awaitIdle("IntentService[");
		for (Service s : startedServices.values()) {
			try {
				s.onDestroy();
			} catch (RuntimeException alreadyStopped) {
				// the service stopped itself
			}
		}
		server.stop();
		// A load still on its way fails now; its result must reach this test's main looper, not the next test's.
		awaitIdle("ModernAsyncTask");
		ShadowDownloadManager.reset();
		newInstall();
		TimeZone.setDefault(zone);
	}

	/**
	 * Puts the device (and the server beside it) in a time zone where it is now about noon, for this
	 * test: the seed's alarms (07:30 on weekdays, 10:00 at weekends) are hours away, so the local
	 * alarms set ten and one minute before them are all ahead, whatever the hour.
	 */
	protected static void noonHere() {
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - ZonedDateTime.now(ZoneOffset.UTC).getHour())));
	}

	/**
	 * The API client and the local broadcast manager (with the receivers the screens registered) are
	 * process-wide singletons; a new install starts without them (cleared again before a test, as
	 * work left running by the previous test may have made them anew).
	 */
	private static void newInstall() throws Exception {
		for (String name : new String[] { "mInstance", "sCookies" }) {
			clear(ru.prirelix.api.PrirelixAPI.class, name);
		}
		clear(android.support.v4.content.LocalBroadcastManager.class, "mInstance");
	}

	private static void clear(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Waits up to 5 s while a thread of this name is at work (running, or waiting for a lock). */
	private static void awaitIdle(String name) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				busy |= t.getName().startsWith(name) && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED);
			}
			if (!busy) return;
		}
	}

	protected Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Resolves MAIN/LAUNCHER from the manifest, starts it and follows the screens it opens. */
	protected Activity launch() throws Exception {
		return follow(open(launcherIntent()));
	}

	/**
	 * Signs in as a person would: launcher, phone, (this-is-my-phone answer), password. Returns the
	 * screen the app then opens, after following it.
	 */
	protected Activity signIn(String phone, String password) throws Exception {
		final Activity auth = open(nextStarted(open(launcherIntent())));
		nextStarted(auth); // the first-run tutorial over the login screen is left aside
		final EditText field = (EditText) auth.findViewById(R.id.login);
		final TextView title = (TextView) auth.findViewById(R.id.title);
		final String passwordTitle = auth.getString(R.string.password);
		field.setText("+" + phone);
		auth.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> passwordTitle.equals(title.getText().toString()) || shownDialog() != null);
		if (shownDialog() != null) {
			shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(() -> passwordTitle.equals(title.getText().toString()));
		}
		field.setText(password);
		auth.findViewById(R.id.loginBtn).performClick();
		signInPause();
		return follow(auth);
	}

	/** Once the sign-in answer is in, the app opens its first screen after a two-second pause. */
	protected void signInPause() throws Exception {
		waitFor(() -> PrirelixAPI.getInstance(app()).isLoggedIn());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	protected static AlertDialog shownDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	protected Intent launcherIntent() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
		return main.setClassName(app(), found.get(0).activityInfo.name);
	}

	protected Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		runServices();
		return c.get();
	}

	/** Recreates the screen as a rotation would (state saved, destroyed, made anew); returns the new one. */
	protected Activity recreate(Activity a) {
		for (ActivityController<? extends Activity> c : opened) {
			if (c.get() == a) return c.recreate().get();
		}
		throw new AssertionError("not opened here");
	}

	/** Starts the activities that {@code from} (and those after it) started; returns the last one. */
	protected Activity follow(Activity from) throws Exception {
		Activity current = from;
		Intent next;
		while ((next = nextStarted(current)) != null) {
			current = open(next);
		}
		return current;
	}

	/** The next activity of this app that {@code a} started, or null. */
	protected Intent nextStarted(Activity a) {
		idle();
		Intent i;
		while ((i = shadowOf(a).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(app().getPackageName())) return i;
		}
		return null;
	}

	/** Runs the services the app started, as Android would. */
	protected void runServices() throws Exception {
		finishDownloads();
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			Service s = startedServices.get(cls);
			if (s == null) startedServices.put(cls, s = Robolectric.buildService(cls, i).create().get());
			s.onStartCommand(i, 0, ++startId);
			idle();
		}
	}

	/** Does DownloadManager's part: fetches each queued file into its destination and reports it done. */
	protected void finishDownloads() throws Exception {
		DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager dm = shadowOf(manager);
		List<Long> queued = new ArrayList<Long>();
		Cursor c = manager.query(new DownloadManager.Query());
		while (c.moveToNext()) queued.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
		c.close();
		for (long id : queued) {
			if (!finished.add(id)) continue;
			ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(id));
			File to = new File(r.getDestination().getPath());
			to.getParentFile().mkdirs();
			try (InputStream in = new URL(r.getUri().toString()).openStream(); FileOutputStream out = new FileOutputStream(to)) {
				in.transferTo(out);
				r.setTotalSize(to.length());
				r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (IOException e) {
				r.setStatus(DownloadManager.STATUS_FAILED);
			}
			app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			idle();
		}
	}

	/** Runs started services until their work, on their own threads, is done. */
	protected void finishBackgroundWork() throws Exception {
		do {
			runServices();
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper()) shadowOf(l).idle();
			}
			idle();
		} while (shadowOf(app()).peekNextStartedService() != null);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and started services until the condition holds (background work is real threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			runServices();
			idle();
			Thread.sleep(20);
		}
	}

	/**
	 * Waits as time passes on the app's clock, a second a step, until the condition holds: the app
	 * polls on timers that each answer sets anew, so a poll may be due only after an answer still on its way.
	 */
	protected void waitAsTimePasses(Callable<Boolean> condition) throws Exception {
		waitFor(() -> {
			if (condition.call()) return true;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.call();
		});
	}

	/** The visible texts under a view, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}

	protected static void screenshot(Activity a, File out) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		out.getParentFile().mkdirs();
		FileOutputStream fo = new FileOutputStream(out);
		b.compress(Bitmap.CompressFormat.PNG, 100, fo);
		fo.close();
	}
}
