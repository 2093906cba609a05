/*
 * Builds the app's notifications with NotificationCompat: defaultNotify posts a push notification
 * itself, while the three create methods return a Notification for the caller to post. Each one
 * auto-cancels on tap, uses the same small icon and default priority, and adds default lights.
 * Taps open an activity for pushes and for the robot alarm, and start BackgroundService with an
 * action_id extra for the missed alarm and for the reminder.
 */
package ru.prirelix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import ru.prirelix.R;
import ru.prirelix.api.market.Robot;
import ru.prirelix.domain.PushData;
import ru.prirelix.enu.PushType;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.ui.payment.PaymentStatusActivity;
import ru.prirelix.ui.robot.RobotPushActivity;

public class NotificationBuilder {
    /**
     * Default notification building for all the application
     */
    public static void defaultNotify(Context context, PushData pushData, Bitmap largeIcon,
            boolean vibrate, Uri ringUri) {
        NotificationManager mNotifyManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        mBuilder.setContentTitle(pushData.getTitle()).setContentText(pushData.getText())
                .setSmallIcon(R.drawable.noti_icon).setLargeIcon(largeIcon);

        mBuilder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // timestamp is in seconds
        mBuilder.setWhen(pushData.getTimestamp() * 1000L);

        mBuilder.setTicker(pushData.getText());

        // The screen to open comes from the push type; the extras carry the target, object and
        // sender ids, the type itself and the raw timestamp in seconds, for that screen to read.
        Intent resultIntent = new Intent(context, pushData.getPushType().getActivityClass());
        resultIntent.putExtra("target.id", pushData.getTargetId());
        if (pushData.getPushType() == PushType.ROBOT_LIST)
            resultIntent.putExtra("position", 1);
        
        resultIntent.putExtra("id", pushData.getObjectId());
        resultIntent.putExtra("from.user.id", pushData.getFromUserId());
        resultIntent.putExtra("push_type", pushData.getPushType());
        resultIntent.putExtra("timestamp", pushData.getTimestamp());

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // The back stack is built from PaymentStatusActivity's declared parents whatever the push
        // type, with the result intent on top.
        stackBuilder.addParentStack(PaymentStatusActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // The notification id is the request code, so types that open the same screen keep their
        // own PendingIntent and extras.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(pushData.getNotificationId(), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);
        Notification myNotice = mBuilder.build();
        // vibrate controls only vibration. The sound is replaced only when ringUri is non-null.
        if (vibrate) {
            myNotice.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if (ringUri != null) {
            myNotice.sound = ringUri;
        }
        // Lights are added to every push, independent of vibrate and ringUri.
        myNotice.defaults |= Notification.DEFAULT_LIGHTS;
        // The id used as request code also keys the posted notification, so a later push with the
        // same id replaces this one in place.
        mNotifyManager.notify(pushData.getNotificationId(), myNotice);
    }


    /**
     * Returns, without posting, a robot alarm notification titled with the robot's author, or a
     * fixed fallback when tempRobot is null, plus the robot's scaled icon when AlarmService has
     * one; a tap opens RobotPushActivity.
     */
    public static Notification createAlarmRobotNotification(Context con, Robot tempRobot, String strTitle) {
        AlarmService srv = new AlarmService(con);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(con);

        String author = "Будист";
        if (tempRobot != null) {
            author = tempRobot.getAuthor();
            // The icon is fetched again after the null check; only the second result is scaled and
            // shown.
            if (srv.getRobotIcon(tempRobot.getId()) != null) {
                Bitmap bi = srv.getRobotIcon(tempRobot.getId());
                Bitmap scaledBm = ru.prirelix.core.ImageUtils.createScaledBitmapForNotification(con, bi);
                builder.setLargeIcon(scaledBm);
            }
        }
 
        builder.setContentTitle(author).setContentText(strTitle).setSmallIcon(R.drawable.noti_icon);

        builder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Replaces the builder's default time with 0 milliseconds.
        builder.setWhen(0);

        Intent notiIntent = new Intent(con, RobotPushActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(con);

        stackBuilder.addNextIntent(notiIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every call gets the same PendingIntent for
        // RobotPushActivity, updated in place.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(con, 0, notiIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        Notification mNotification = builder.build();
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        return mNotification;
    }


    /**
     * Like the robot alarm notification, but the text prefixes strTitle with a fixed phrase, a
     * positive millis sets the time, and a tap hands id and aId to BackgroundService instead of
     * opening an activity.
     */
    public static Notification createAlarmForMissedAlarm(Context context, Robot tempRobot, String strTitle, long millis, int id, int aId) {
        AlarmService srv = new AlarmService(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String author = "Будист";
        if (tempRobot != null) {
            author = tempRobot.getAuthor();
            if (srv.getRobotIcon(tempRobot.getId()) != null) {
                Bitmap bi = srv.getRobotIcon(tempRobot.getId());
                Bitmap scaledBm = ru.prirelix.core.ImageUtils.createScaledBitmapForNotification(context, bi);
                builder.setLargeIcon(scaledBm);
            }
        }

        builder.setContentTitle(author).setContentText("Будильник звонил "+strTitle).setSmallIcon(R.drawable.noti_icon);

        builder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // The time is set only for positive millis, otherwise the builder default stays.
        if (millis > 0)
            builder.setWhen(millis);

        // A service intent, so the tap is handled by BackgroundService according to action_id; the
        // id and alarm extras carry the two ids passed in.
        Intent notiIntent = new Intent(context, BackgroundService.class);
        notiIntent.putExtra("action_id", "show_robot_alarm_2");
        notiIntent.putExtra("id", id);
        notiIntent.putExtra("alarm", aId);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        stackBuilder.addParentStack(AlarmActivity.class);
        stackBuilder.addNextIntent(notiIntent);

        // The notification id is the request code, so this and the reminder keep their own actions.
        PendingIntent resultPendingIntent = PendingIntent.getService(context, 88, notiIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Request code 88 differs from the reminder's 456, so although both start
        // BackgroundService, each keeps its own PendingIntent; a second missed alarm overwrites
        // the first one's id and alarm extras.
        builder.setContentIntent(resultPendingIntent);
        Notification mNotification = builder.build();
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        return mNotification;
    }


    /**
     * Returns a fixed-text reminder whose tap starts BackgroundService with the show_zyngaya
     * action; unlike the others it also uses the default sound and vibration.
     */
    public static Notification createNotificationForReminder(Context con) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(con);

        builder.setContentTitle("Настало время будить!").setContentText("Нажмите, чтобы начать будить").setSmallIcon(
                R.drawable.noti_icon);

        builder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent notiIntent = new Intent(con, BackgroundService.class);
        notiIntent.putExtra("action_id", "show_zyngaya");

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(con);

        stackBuilder.addParentStack(AlarmActivity.class);
        stackBuilder.addNextIntent(notiIntent);

        // Request code 456 keeps this service PendingIntent apart from the missed-alarm one (88),
        // since extras alone do not tell PendingIntents apart.
        PendingIntent resultPendingIntent = PendingIntent.getService(con, 456, notiIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);
        Notification mNotification = builder.build();
        mNotification.defaults |= Notification.DEFAULT_LIGHTS;
        mNotification.defaults |= Notification.DEFAULT_SOUND;
        mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        return mNotification;
    }


}
