/*
 * Routes each app launch. A logged-in user goes to the first app screen; anyone else is marked as
 * having seen the intro splash and is sent to AuthActivity. The activity finishes right after
 * routing, so it never stays on the back stack.
 */
package ru.prirelix.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.prirelix.APIActivity;
import ru.prirelix.activity.AuthActivity;
import ru.prirelix.api.PrirelixAPI;
import ru.prirelix.util.LogUtils;

public class StartActivity extends APIActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchAppActivity();
		finish();
	}

	private void launchAppActivity() {
		if (PrirelixAPI.getInstance(this).isLoggedIn()) {
			redirectToAppArea();
		} else {
			// The intro-splash flag is set only on the not-logged-in path, just before
			// authentication opens.
			getPreferences().setWasIntroSplashShown();
			Intent i = new Intent(this, AuthActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	/**
	 * This override returns false instead of using the base class's logout handling for this
	 * screen.
	 */
	@Override
	protected boolean handleLogoutEvent() {
		return false;
	}

	private void redirectToAppArea() {
		Intent i = new Intent(this, getFirstActivity());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		LogUtils.d(getTag(), "redirectToAppArea");
	}
}
