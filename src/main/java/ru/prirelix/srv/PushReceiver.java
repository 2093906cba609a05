/*
 * Forwards each push broadcast to PushWorkingService by copying all its extras into a service
 * intent, after logging every extra key with its string value.
 */
package ru.prirelix.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Set;

import ru.prirelix.util.LogUtils;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	    logPushExtras(intent);
	    
		Intent pushIntent = new Intent(context, PushWorkingService.class);
		pushIntent.putExtras(intent.getExtras());
		
		context.startService(pushIntent);
	}
	
	private void logPushExtras (Intent intent) {
	    // Extras that are not strings log as null, since getStringExtra returns null for other
	    // types.
	    Set<String> keys = intent.getExtras().keySet();
	    
	    for (String key : keys) {
	        LogUtils.d(PushReceiver.class.getName(), 
	                "Push Notification Extra: [" + key + " : " + intent.getStringExtra(key) + "]");
	    }
	}
}
