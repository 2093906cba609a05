package ru.prirelix.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;

import ru.prirelix.R;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.srv.BannerService;
import ru.prirelix.ui.SplashActivity;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.market.RobotActivity;

public class SplashTest extends NavHost {

	private static final String PHONE = "79990000001";

	/** The app starts again signed in: the splash banner takeoff stored, its button reports the action and opens the banner's robot. */
	@Test
	public void splashBannerOpensItsTarget() throws Exception {
		Activity splash = startWithSplash();
		final ImageView image = (ImageView) splash.findViewById(R.id.image);
		waitFor(() -> {
			Drawable d = image.getDrawable();
			return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 160;
		});
		waitFor(() -> server.bannerReactions(PHONE).contains("3:seen"));

		splash.findViewById(R.id.actionBtn).performClick();
		Intent target = nextStarted(splash);
		assertEquals(RobotActivity.class.getName(), target.getComponent().getClassName());
		assertEquals(2, target.getIntExtra("target.id", 0));
		waitFor(() -> server.bannerReactions(PHONE).contains("3:action_done"));
		assertNull(new BannerService(app()).getSplash());
	}

	/** Close goes on to the first screen; so does "Далее" of a banner with no target. */
	@Test
	public void closeAndNextGoOnToTheFirstScreen() throws Exception {
		Activity splash = startWithSplash();
		splash.findViewById(R.id.closeBtn).performClick();
		assertEquals(AlarmActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		waitFor(() -> server.bannerReactions(PHONE).contains("3:closed"));

		// a splash that leads nowhere is put up: the next start brings it
		int none = server.addSplash("none");
		splash = startWithSplash();
		Button next = (Button) splash.findViewById(R.id.actionBtn);
		assertEquals("Далее", next.getText().toString());
		next.performClick();
		assertEquals(AlarmActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
		waitFor(() -> server.bannerReactions(PHONE).contains(none + ":action_done"));
	}

	/** Signed in, the app starts again; takeoff stores the splash and the launcher leads to it. */
	private Activity startWithSplash() throws Exception {
		if (!PrirelixAPI.getInstance(app()).isLoggedIn()) signIn(PHONE, "1111");
		restartApp();
		finishBackgroundWork(); // takeoff has stored the splash
		Activity splash = open(nextStarted(open(launcherIntent())));
		assertEquals(SplashActivity.class, splash.getClass());
		return splash;
	}
}
