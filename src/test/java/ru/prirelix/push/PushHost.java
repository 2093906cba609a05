package ru.prirelix.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import ru.prirelix.Host;

/** The host's parts that pushes need: a delivered push, and the screens it starts. */
abstract class PushHost extends Host {

	/**
	 * Sends the push as the push service delivers it, to the receiver the manifest registers, and runs what it starts.
	 * A push comes to an app at rest: the work of the steps before it (sign-in's fetches, a switch) is done first.
	 */
	protected void push(String json) throws Exception {
		finishBackgroundWork();
		app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", json));
		idle();
		runServices();
	}

	/** The activity of this class that the app has started by now, or null. */
	protected Intent startedNow(Class<? extends Activity> cls) {
		Intent i;
		while ((i = shadowOf(app()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
		}
		return null;
	}

	/** Waits until the app starts an activity of this class (services work on their own threads); returns its intent. */
	protected Intent started(final Class<? extends Activity> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = startedNow(cls)) != null);
		return found[0];
	}
}
