/*
 * Shows a long toast with the given text, posted through runOnUiThread so that background threads
 * can call it too.
 */
package ru.prirelix.utils;

import android.app.Activity;
import android.widget.Toast;

public class AppHelper {

	public static void showToast (final Activity context, final String message) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
