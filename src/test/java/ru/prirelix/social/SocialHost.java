package ru.prirelix.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.prirelix.Host;
import ru.prirelix.R;
import ru.prirelix.enu.MenuItemIdentifier;
import ru.prirelix.ui.menu.MenuItem;

/**
 * Host for the top and profile tests: opens drawer rows, and opens screens the way a phone's
 * network paces them.
 */
public abstract class SocialHost extends Host {

	private final Map<Activity, ActivityController<? extends Activity>> screens = new HashMap<Activity, ActivityController<? extends Activity>>();
	private final Map<Activity, Intent> started = new HashMap<Activity, Intent>();

	/**
	 * Opens a screen as Host does; its first answers from the server arrive after its first frame,
	 * as over a phone's network (the local server answers only once the screen is shown). The
	 * profile's sections keep only what arrives while they are visible.
	 */
	@Override
	protected Activity open(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c;
		synchronized (server) {
			c = Robolectric.buildActivity(cls, intent).setup();
		}
		screens.put(c.get(), c);
		started.put(c.get(), intent);
		runServices();
		return c.get();
	}

	/**
	 * What Android does when the top screen is done (finished itself or Back): the one below, kept
	 * stopped while covered, gets the result the top one set and comes back; the top one is
	 * destroyed.
	 */
	protected void back(Activity top, Activity below) throws Exception {
		if (!top.isFinishing()) top.finish();
		screens.get(below).pause().stop();
		if (shadowOf(top).getResultCode() != Activity.RESULT_CANCELED) shadowOf(below).receiveResult(started.get(top), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
		screens.get(top).pause().stop().destroy();
		synchronized (server) {
			screens.get(below).restart().resume();
		}
		idle();
	}

	/**
	 * Signs up n new people through the server's API, each of whom follows the user with this id
	 * (as other phones would).
	 */
	protected void newFollowers(int n, int userId) throws Exception {
		for (int i = 0; i < n; i++) {
			String phone = String.format("7998%07d", i);
			String[] cookie = new String[1];
			post(cookie, "/auth/login/sendcode", "{\"login\":\"" + phone + "\",\"type\":\"sms\"}");
			post(cookie, "/auth/login/confirm", "{\"login\":\"" + phone + "\",\"code\":\"" + server.lastCode(phone) + "\"}");
			post(cookie, "/auth/profile/register", "{\"name\":\"Гость " + i + "\",\"email\":\"g" + i + "@mail.example\",\"password\":\"1\"}");
			post(cookie, "/social/follow/add", "{\"user_id\":" + userId + "}");
		}
	}

	private void post(String[] cookie, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://service.example" + path).openConnection();
		c.setDoOutput(true);
		if (cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
		c.getOutputStream().write(json.getBytes("UTF-8"));
		String answer = new String(readAll(c.getInputStream()), "UTF-8");
		if (c.getHeaderField("Set-Cookie") != null) cookie[0] = c.getHeaderField("Set-Cookie").split(";")[0];
		if (!answer.contains("\"success\":true")) throw new AssertionError(path + ": " + answer);
	}

	protected static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	protected static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/**
	 * When an alarm at hour:minute on these days next rings, from the clock, as a person reads it:
	 * "сегодня в 07:30", "завтра в 07:30", or "21 декабря в 07:30".
	 */
	protected static String nextAlarm(int hour, int minute, DayOfWeek... days) {
		LocalDateTime now = LocalDateTime.now(), at = now.toLocalDate().atTime(hour, minute);
		while (!at.isAfter(now) || !Arrays.asList(days).contains(at.getDayOfWeek())) at = at.plusDays(1);
		LocalDate today = now.toLocalDate(), day = at.toLocalDate();
		String date = day.equals(today) ? "сегодня" : day.equals(today.plusDays(1)) ? "завтра"
				: at.format(DateTimeFormatter.ofPattern("d MMMM", new Locale("ru")));
		return date + " в " + at.format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	/** The age of someone born on this day, from the clock, as a person reads it ("21 год", "32 года", "36 лет"). */
	protected static String age(int year, int month, int day) {
		int n = Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
		return n + (n % 10 == 1 && n % 100 != 11 ? " год" : n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14) ? " года" : " лет");
	}

	/** Waits until the screen shows all these texts (each loads on its own). */
	protected void waitForTexts(final Activity a, final String... parts) throws Exception {
		try {
			waitFor(() -> {
				for (String part : parts) if (!screen(a).contains(part)) return false;
				return true;
			});
		} catch (AssertionError e) {
			throw new AssertionError(screen(a), e);
		}
	}

	/** Taps the drawer row of this item and follows the screen it opens. */
	protected Activity openDrawerRow(Activity a, MenuItemIdentifier id) throws Exception {
		ListView list = ((ListFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.left_menu)).getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof MenuItem && ((MenuItem) item).id == id) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return follow(a);
			}
		}
		throw new AssertionError("no drawer row " + id);
	}
}
