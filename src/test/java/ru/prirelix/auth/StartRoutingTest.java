package ru.prirelix.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.activity.AuthActivity;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.plus.PlusIntroActivity;
import ru.prirelix.ui.top.TopActivity;

public class StartRoutingTest extends AuthHost {

	/**
	 * New install → login; signed in → the splash banner that takeoff stored, then the saved drawer
	 * screen. The routing screens finish, so the first screen is the bottom of the stack.
	 */
	@Test
	public void routesFromLauncherByStoredState() throws Exception {
		Activity start = open(launcherIntent());
		assertEquals(AuthActivity.class.getName(), nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());

		Activity first = signIn("79990000001", "1111");
		assertEquals(AlarmActivity.class, first.getClass());
		finishBackgroundWork(); // sign-in's takeoffs have stored the splash

		Activity splash = launch();
		assertEquals(SplashActivity.class, splash.getClass());
		splash.findViewById(R.id.closeBtn).performClick();
		assertEquals(AlarmActivity.class, follow(splash).getClass());
		assertTrue(splash.isFinishing());

		clickDrawerRow(first, first.getString(R.string.tabTop));
		start = open(launcherIntent());
		assertEquals(TopActivity.class.getName(), nextStarted(start).getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	/** A signed-in install that never showed the Plus intro gets it once, then the usual screen. */
	@Test
	public void plusIntroShownOnce() throws Exception {
		signIn("79990000002", "2222");
		waitFor(() -> new BannerService(app()).getSplash() != null);
		// The state of an install signed in before the intro existed: the flag was never written.
		app().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().remove("was_intro_shown").commit();

		Activity intro = launch();
		assertEquals(PlusIntroActivity.class, intro.getClass());
		intro.findViewById(R.id.continue_button).performClick();
		assertEquals(SplashActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		assertTrue(intro.isFinishing());

		Activity start = open(launcherIntent());
		assertEquals(SplashActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}
}
