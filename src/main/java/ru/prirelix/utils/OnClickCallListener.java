/*
 * Opens the phone dialer with the number from the prirelix_phone_number string resource when a
 * view is clicked. The number is not dialled automatically.
 */
package ru.prirelix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import ru.prirelix.R;

public class OnClickCallListener implements View.OnClickListener {
	
	@Override
	public void onClick(View view) {
		
		// The clicked view's context must be an Activity, or this cast fails.
		Context baseContext =  ((Activity) view.getContext()).getBaseContext();
		
		Intent phone_intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
                + baseContext.getResources().getString(R.string.prirelix_phone_number)));
		
		// Needed because the intent is started from the base context rather than from an Activity.
		phone_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		baseContext.startActivity(phone_intent);	
	}
}
