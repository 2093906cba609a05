/*
 * Logs the "value" string extra of each broadcast it receives. The intent must carry extras,
 * because getExtras is dereferenced without a null check.
 */
package ru.prirelix.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.prirelix.util.LogUtils;

public class SafeAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
            
        LogUtils.d(BootReceiver.class.getName(), "safe alarm event: " + intent.getExtras().getString("value"));
        Bundle extras = intent.getExtras();


    }
}
