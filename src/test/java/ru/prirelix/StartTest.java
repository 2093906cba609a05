package ru.prirelix;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import ru.prirelix.activity.AuthActivity;

public class StartTest extends Host {

	/** A new install goes from the launcher to the login screen, with the country code from GeoIP. */
	@Test
	public void newInstallReachesLoginWithGeoIpCode() throws Exception {
		Activity start = open(launcherIntent());
		Intent next = nextStarted(start);
		assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
		final Activity auth = open(next);
		waitFor(() -> ((EditText) auth.findViewById(R.id.login)).getText().toString().equals("+7"));
	}
}
