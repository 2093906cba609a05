/*
 * Every broadcast this receiver gets is logged and triggers AlarmService.updateLocalAlarms with
 * the receiving context.
 */
package ru.prirelix.srv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.prirelix.util.LogUtils;

public class TimeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.d(TimeChangedReceiver.class.getName(), "onReceive");
        
        AlarmService alarmService = new AlarmService(context);
        alarmService.updateLocalAlarms();
    }
}
