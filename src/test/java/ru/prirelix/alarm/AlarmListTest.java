package ru.prirelix.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.prirelix.R;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.util.Preferences;
import ru.prirelix.utils.DateHelper;

public class AlarmListTest extends AlarmHost {

	/** An account without a main device (robot calls by phone): this one becomes main, robots call by push, the list shows. */
	@Test
	public void makeThisDeviceMainSwitchesToPushAndShowsTheList() throws Exception {
		final Activity list = signIn("79990000061", "6161");
		assertEquals(AlarmActivity.class, list.getClass());
		assertTrue(texts(list.getWindow().getDecorView()).contains("нет основного устройства"));
		// a person reads the page a moment: the start-up background requests are done by then
		waitFor(() -> !new Preferences(app()).getRobotTransport().isEmpty() && backgroundIdle());

		list.findViewById(R.id.button).performClick();
		waitFor(() -> texts(list.getWindow().getDecorView()).contains("По выходным"));
		assertTrue(texts(list.getWindow().getDecorView()).contains("10:00"));
		waitFor(() -> new Preferences(app()).isRobotTransportPush());
		assertTrue(new Preferences(app()).isMainClient());
	}

	/** Offline, the list opens with the alarms of the last sync and tells when that was. */
	@Test
	public void offlineListShowsCachedAlarmsAndLastSync() throws Exception {
		final Activity first = signIn("79990000001", "1111");
		first.findViewById(R.id.button).performClick();
		waitFor(() -> texts(first.getWindow().getDecorView()).contains("07:30"));

		server.stop();
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final Activity list = relaunch();
		assertEquals(AlarmActivity.class, list.getClass());
		waitFor(() -> texts(list.getWindow().getDecorView()).contains("07:30"));
		assertTrue(ShadowToast.showedToast("Последняя синхронизация: "
				+ DateHelper.getCommentDate(new AlarmService(app()).getLastSyncTime())));
	}
}
