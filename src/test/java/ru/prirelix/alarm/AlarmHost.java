package ru.prirelix.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.util.Preferences;

/** The host's parts the alarm tests need besides {@link Host}: reaching the alarm list and its rows. */
public abstract class AlarmHost extends Host {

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
		for (Service s : startedServices.values()) {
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
}
