/*
 * Receives the boot broadcast and only writes a debug log entry; it starts no work.
 */
package ru.prirelix.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.prirelix.util.LogUtils;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {		
		LogUtils.d(BootReceiver.class.getName(), "boot event");
	}	
}
