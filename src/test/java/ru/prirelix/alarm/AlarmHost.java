package ru.prirelix.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.util.Preferences;

/**
 * The host's parts the alarm jobs need besides {@link Host}: one instance of each started service
 * that gets all its commands in order (as Android keeps a started service: the background
 * service's requests run one after another, the playback service stops what it plays), and
 * DownloadManager finishing each download the app queued.
 */
public abstract class AlarmHost extends Host {

	private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
	private int startId;
	private final Set<Long> finished = new HashSet<Long>();

	/**
	 * The app process ends with the test: its services stop, and its loaders still at work (the
	 * robot-defaults waits sleep up to a minute) must not hold the loader threads, which all tests
	 * share, for the next tests.
	 */
	@After
	public void endLoaders() throws InterruptedException {
		for (Service s : running.values()) s.onDestroy();
		for (int round = 0; round < 100; round++) {
			boolean waiting = false;
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				if (t.getKey().getName().startsWith("ModernAsyncTask") && Arrays.toString(t.getValue()).contains("loadData")) {
					t.getKey().interrupt();
					waiting = true;
				}
			}
			if (!waiting) break;
			Thread.sleep(20);
		}
	}

	@Override
	protected void runServices() throws Exception {
		finishDownloads();
		Intent i;
		while ((i = shadowOf(app()).getNextStartedService()) != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
			Service s = running.get(cls);
			if (s == null) {
				s = Robolectric.buildService(cls, i).create().get();
				running.put(cls, s);
			}
			s.onStartCommand(i, 0, ++startId);
			idle();
		}
	}

	/**
	 * Signs in and makes this device the main one where the app offers it; returns the alarm list
	 * then shown. (An account without a main device that robots call by push gets the list at once
	 * once the start-up modules fetch is in, else the page that offers it.)
	 */
	protected Activity mainList(String phone, String password) throws Exception {
		final Activity list = signIn(phone, password);
		// a person reads the page a moment: the start-up background requests are done by then
		waitFor(() -> !new Preferences(app()).getRobotTransport().isEmpty() && backgroundIdle());
		View makeMain = list.findViewById(R.id.button);
		if (makeMain != null && makeMain.isShown()) makeMain.performClick();
		waitFor(() -> list.findViewById(R.id.freq_alarm_time) != null);
		return list;
	}

	protected static ViewPager pager(Activity list) {
		return (ViewPager) list.findViewById(R.id.vp_pages);
	}

	/** The alarm list row that shows this time, or null. */
	protected static View row(Activity list, String time) {
		return row(list.getWindow().getDecorView(), time);
	}

	private static View row(View v, String time) {
		if (v.getId() == R.id.freq_alarm_time && time.equals(((TextView) v).getText().toString())) {
			while (!(v.getParent() instanceof ListView)) v = (View) v.getParent();
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = row(((ViewGroup) v).getChildAt(i), time);
				if (r != null) return r;
			}
		}
		return null;
	}

	/** Opens the list row of this time in the editor. */
	protected Intent edit(final Activity list, final String time) throws Exception {
		waitFor(() -> row(list, time) != null);
		View r = row(list, time);
		ListView lv = (ListView) r.getParent();
		int pos = lv.getPositionForView(r);
		lv.performItemClick(r, pos, lv.getItemIdAtPosition(pos));
		return nextStarted(list);
	}

	/** Sets the editor's time, saves, waits for it to close and hands its result back to the list. */
	protected void save(Activity list, Intent started, int hour, int minute) throws Exception {
		final Activity edit = open(started);
		TimePicker tp = (TimePicker) edit.findViewById(R.id.time_picker);
		tp.setCurrentHour(hour);
		tp.setCurrentMinute(minute);
		edit.findViewById(R.id.save).performClick();
		waitFor(edit::isFinishing);
		shadowOf(list).receiveResult(started, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** Whether the started background services have no requests left to run. */
	protected boolean backgroundIdle() throws Exception {
		Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		for (Service s : running.values()) {
			if (s instanceof IntentService && !shadowOf((Looper) looper.get(s)).isIdle()) return false;
		}
		return true;
	}

	/** Starts the app again from the launcher, as a person would, closing the promo splash if it shows. */
	protected Activity relaunch() throws Exception {
		Activity a = launch();
		if (a instanceof SplashActivity) {
			a.findViewById(R.id.closeBtn).performClick();
			a = follow(a);
		}
		return a;
	}

	/** Does DownloadManager's part: fetches each queued file into its destination and reports it done. */
	private void finishDownloads() throws Exception {
		ShadowDownloadManager dm = shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
		for (long id = 0; id < dm.getRequestCount(); id++) {
			DownloadManager.Request r = dm.getRequest(id);
			if (r == null || !finished.add(id)) continue;
			ShadowDownloadManager.ShadowRequest sr = shadowOf(r);
			File to = new File(sr.getDestination().getPath());
			to.getParentFile().mkdirs();
			try {
				InputStream in = new URL(sr.getUri().toString()).openStream();
				OutputStream out = new FileOutputStream(to);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
				out.close();
				in.close();
				sr.setTotalSize(to.length());
				sr.setStatus(DownloadManager.STATUS_SUCCESSFUL);
			} catch (IOException e) {
				sr.setStatus(DownloadManager.STATUS_FAILED);
			}
			app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			idle();
		}
	}
}
