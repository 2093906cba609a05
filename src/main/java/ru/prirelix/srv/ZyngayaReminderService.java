/*
 * Schedules one-shot reminder alarms that start BackgroundService with action "show_reminder", and
 * keeps the pending SubscribeResponse reminders in Preferences. Each reminder is keyed by its hash
 * code, which serves as both the PendingIntent request code and the identity used for removal.
 * createReminder first removes any reminder with the same hash, then saves and schedules the new
 * one. getNearReminderDate reads the saved set to find the earliest due date.
 */
package ru.prirelix.srv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import ru.prirelix.api.subscribe.SubscribeResponse;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.Preferences;

public class ZyngayaReminderService {
    
    private Preferences preferences;

    private Context context;

    public ZyngayaReminderService(Context context){
        this.context = context;
        preferences = new Preferences(context);
    }

    public void removeReminder(int hash) {
        LogUtils.d(AlarmService.class.getName(), "removeReminder. requestCode = " + hash);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundService.class);
        // This PendingIntent only needs to match the scheduled one by component and request code,
        // because PendingIntent matching ignores extras.
        PendingIntent sender = PendingIntent.getService(context, hash, intent, PendingIntent.FLAG_ONE_SHOT);

        // Remove from preferences
        Set<SubscribeResponse> responses = preferences.getReminders();
        Set<SubscribeResponse> newSet = new HashSet<SubscribeResponse>();
        // Drops every saved reminder whose hash equals the given one and keeps the rest.
        for (SubscribeResponse resp: responses) {
            if(resp.getHashCode()!=hash){
                newSet.add(resp);
            }
        }
        preferences.setReminders(newSet);
        
        try {
            // Both the alarm and the PendingIntent are cancelled, and a failure is only logged
            // after the preferences were already updated.
            am.cancel(sender);
            sender.cancel();
        } catch (Exception e) {
            LogUtils.e(ZyngayaReminderService.class.getName(), e);
        }
    }

    /**
     * Returns the earliest saved reminder date, or null when none is saved.
     */
    public Date getNearReminderDate() {
        Calendar nearest = Calendar.getInstance();
        nearest.add(Calendar.YEAR, 1); // fake year - really far date

        Set<SubscribeResponse> responses = preferences.getReminders();
        for (SubscribeResponse resp: responses) {
            Calendar clnd = Calendar.getInstance();
            clnd.setTime(resp.getDate());
            // Dates further than one year ahead never beat the seed value. If a reminder is due in
            // 2 hours and another in 3 days, the 2-hour date is returned.
            if(clnd.before(nearest)){
                nearest = clnd;
            }
        }

        return responses.size()>0 ? nearest.getTime() : null;
    }
    
    public void createReminder(SubscribeResponse subscribeResponse) {
        
        LogUtils.d(ZyngayaReminderService.class.getName(), "createReminder: subscribeResponse = " + subscribeResponse);
        
        // Clears any earlier reminder with the same hash, both the saved entry and the alarm, so
        // re-creating a reminder replaces it.
        removeReminder(subscribeResponse.getHashCode());
        
        AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra("action_id", "show_reminder");
        intent.putExtra("value", (Parcelable) subscribeResponse);
        PendingIntent sender = PendingIntent.getService(context, subscribeResponse.getHashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
        
        Calendar clnd = Calendar.getInstance();
        // timeLeft is in seconds from now, so a value of 3600 schedules the reminder one hour
        // ahead.
        clnd.add(Calendar.SECOND,subscribeResponse.getTimeLeft());

        // Save in preferences
        Set<SubscribeResponse> responses = preferences.getReminders();
        // The due date is stored on the response before saving it, so getNearReminderDate can read
        // it.
        subscribeResponse.setDate(clnd.getTime());
        responses.add(subscribeResponse);
        preferences.setReminders(responses);
        
        // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
        mgr.set(AlarmManager.RTC_WAKEUP, clnd.getTime().getTime(), sender);

        LogUtils.d(ZyngayaReminderService.class.getName(), "createReminder: date is " + clnd.getTime());
    }
}
