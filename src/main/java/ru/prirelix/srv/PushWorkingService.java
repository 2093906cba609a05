/*
 * Handles incoming push messages one intent at a time on the IntentService worker thread. It reads
 * the JSON string stored under the "com.parse.Data" extra, takes the nested "bd" object, and maps
 * its "t" label to a PushType that picks the handler. The robot reset, alarm, cancel and sync
 * types go to AlarmService and BackgroundService. Every other known type becomes a PushData that
 * is shown as a notification, with an image fetched over the network, if the stored notification
 * settings allow it. An unknown label is reported to Flurry with the raw JSON, and every message
 * that has "bd" is also counted in Flurry by type.
 */
package ru.prirelix.srv;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.prirelix.R;
import ru.prirelix.core.ImageUtils;
import ru.prirelix.domain.NotificationSettings;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.domain.PushData;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.MainClient;
import ru.prirelix.enu.PushType;
import ru.prirelix.util.AvatarUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NotificationBuilder;
import ru.prirelix.util.PhotoUtils;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class PushWorkingService extends IntentService {

    public PushWorkingService() {
        super("PushWorkingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        
        // getExtras is null when the intent carries no extras, and such an intent is ignored.
        Bundle bundle = intent.getExtras();
        
        if (bundle != null) {
            // A null or empty payload string skips all handling.
            String pushMessage = bundle.getString("com.parse.Data");
            if (StringUtils.isNotEmpty(pushMessage)) {

                try {
                    // Malformed JSON throws here and ends up in the catch at the bottom, where it
                    // is only logged.
                    JSONObject fullJson = new JSONObject(pushMessage);
                    
                    // identify db-object
                    JSONObject bdJson = null;
                    if(fullJson.has("bd")){
                        bdJson = fullJson.getJSONObject("bd");
                    }
                    
                    if(bdJson != null){
                        // read push type
                        
                        String strPushType = null;
                        // A missing or JSON-null "t" leaves the label null, and that null is
                        // passed on to getByLabel.
                        if(bdJson.has("t") && !bdJson.isNull("t")){
                            strPushType = bdJson.getString("t");
                        }
                        PushType pushType = PushType.getByLabel(strPushType);
                        // A null type means the label was not recognized, which sends control to
                        // the Flurry report in the else branch.
                        if(pushType!=null) {

                            switch (pushType){
                                // A reset acts only when this device is currently the main client.
                                // The flag is cleared first, then local alarms are rebuilt, then a
                                // local broadcast tells in-process listeners that the main-client
                                // state changed.
                                case ROBOT_PUSH_RESET:
                                    Preferences preferences = new Preferences(this.getApplicationContext());
                                    if(preferences.isMainClient()) {
                                        preferences.setMainClient(MainClient.NO);
                                        AlarmService alarmService = new AlarmService(this.getApplicationContext());
                                        alarmService.updateLocalAlarms();

                                        LocalBroadcastManager.getInstance(getApplicationContext())
                                                .sendBroadcast(new Intent(BroadcastEvent.MAIN_CLIENT_CHANGED.getAction()));
                                    } else {
                                        LogUtils.d(PushWorkingService.class.getName(), "Already not a main client");
                                    }
                                    break;
                                case ROBOT_ALARM:
                                    // PushAlarm is built from the whole JSON, not from the "bd"
                                    // object alone.
                                    PushAlarm alarm = new PushAlarm(fullJson);
                                    handleRobotAlarm(alarm);
                                    break;
                                case ROBOT_ALARM_CANCEL:
                                    PushAlarm pushAlarmCancel = new PushAlarm(fullJson);
                                    // Only a positive alarm id marks an alarm as fired; a zero or
                                    // negative id does nothing.
                                    if(pushAlarmCancel.getAid()>0) {
                                        AlarmService alarmService = new AlarmService(this.getApplicationContext());
                                        alarmService.setAlarmFired(pushAlarmCancel.getAid());
                                    }
                                    break;
                                case ROBOT_ALARM_SYNC:
                                    PushAlarm pushAlarmSync = new PushAlarm(fullJson);
                                    handleAlarmSync(pushAlarmSync);
                                    break;
                                default:
                                    // The type is set on the PushData explicitly because
                                    // defaultPushHandler and loadImageFromWeb branch on it.
                                    PushData data = new PushData(fullJson);
                                    data.setPushType(pushType);
                                    defaultPushHandler(data);
                            }

                        } else {
                            LogUtils.e(PushWorkingService.class.getName(), "Unknown push type: " + strPushType);
                            // A Flurry session is opened just for this one event and closed right
                            // after it is logged.
                            FlurryAgent.onStartSession(getApplicationContext(), getApplicationContext().getString(R.string.flurry_app_id));
                            Map<String, String> eventItems = new HashMap<String, String>();
                            eventItems.put("Type", strPushType);
                            eventItems.put("Json", pushMessage);
                            FlurryAgent.logEvent("Push message type is unknown", eventItems);
                            FlurryAgent.onEndSession(getApplicationContext());
                        }
                        
                        // Runs for unknown types as well, so they are counted once here and also
                        // reported above.
                        logInFlurry(pushType);
                    } else {
                        LogUtils.e(PushWorkingService.class.getName(), "db dictionary is null: "+fullJson.toString());
                    }
                } catch (Exception e) {
                    LogUtils.e(PushWorkingService.class.getName(), e);
                }

            }
        }
    }

    /**
     * Stores the robot id from the sync push, then asks BackgroundService to fetch the alarm list.
     */
    private void handleAlarmSync(PushAlarm data) {
        LogUtils.d(PushWorkingService.class.getName(), "handleAlarmSync: data = " + data);
        AlarmService alarmService = new AlarmService(this.getApplicationContext());
        alarmService.setRobotId(data.getRid());
        BackgroundService.fetchAlarms(getApplicationContext());
    }

    /**
     * The Flurry event and the robot id are recorded before the two preference checks, so they
     * happen even when the alarm is not passed on.
     */
    private void handleRobotAlarm(PushAlarm data) {
        LogUtils.d(PushWorkingService.class.getName(), "handleRobotAlarm: data = " + data);

        Map<String, String> params = new HashMap<String, String>();
        params.put("robot id", Integer.toString(data.getRid()));
        params.put("content id", Integer.toString(data.getCid()));
        Utils.flurryLogEvent(this.getApplicationContext(), "lrobots_push_received", params);

        AlarmService alarmService = new AlarmService(this.getApplicationContext());
        alarmService.setRobotId(data.getRid());

        Preferences preferences = new Preferences(this.getApplicationContext());
        if(preferences.isDisableMainClient()){
            LogUtils.d(PushWorkingService.class.getName(), "handleRobotAlarm: Main client is disabled. Return.");
            return;
        }

        if(!preferences.isRobotTransportPush()){
            LogUtils.d(PushWorkingService.class.getName(), "handleRobotAlarm: robot transport is GSM. Return.");
            return;
        }

        // Launch next level execution
        BackgroundService.handleRobotPushAlarm(getApplicationContext(), data);
    }

    /**
     * For an unknown type the argument is null, and String.valueOf records it as "null".
     */
    private void logInFlurry(PushType type) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", String.valueOf(type));
        Utils.flurryLogEvent(getApplicationContext(), "Push message", params);
    }

    @SuppressLint("InlinedApi")
    private Bitmap loadImageFromWeb(PushData data) {
        String url;
        // ROBOT_PAGE uses the robot icon for the target id; every other type uses the sender's big
        // avatar.
        if (data.getPushType() == PushType.ROBOT_PAGE) {
            url = AvatarUtils.getRobotIconUrl(data.getTargetId());
        } else {
            url = AvatarUtils.getBigAvatarUrl(data.getFromUserId());
        }

        // robot icon or sender avatar; otherwise the app icon is used
        boolean hasImage = !(data.getPushType() != PushType.ROBOT_PAGE && data.getFromUserId() <=0);

        Bitmap bitmap = null;
        try {
            // ROBOT_LIST never gets an image, so the caller receives null.
            if (data.getPushType() != PushType.ROBOT_LIST) {
                // The URL is built even when it will not be fetched, so a malformed URL also ends
                // in the catch and yields null.
                URL value = new URL(url);

                Bitmap temp;

                if(hasImage) {
                    InputStream in = value.openConnection().getInputStream();
                    try {
                        temp = BitmapFactory.decodeStream(in, null,
                                PhotoUtils.getPurgeableOptions());
                    } finally {
                        // The stream is closed in finally, so it is released even when decoding
                        // throws.
                        in.close();
                    }
                } else {
                    temp = BitmapFactory.decodeResource(getResources(), R.drawable.ab_icon);
                }
                // Both the downloaded image and the fallback icon are scaled the same way.
                bitmap = ImageUtils.createScaledBitmapForNotification(this, temp);
            }
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Decides from the notification settings whether to show the push, then loads its image and
     * posts the notification.
     */
    private void defaultPushHandler(PushData data) {
        LogUtils.d(PushWorkingService.class.getName(), "defaultNotify: data = " + data);

        // The request-count check starts before the settings are read, so it runs even when the
        // notification is suppressed.
        if (data.getPushType() == PushType.RECORD_PUBLIC_REQUEST){
            Intent intent = new Intent(getApplicationContext(), BackgroundService.class);
            intent.putExtra("action_id", "check_request_count");
            getApplicationContext().startService(intent);
        }

        Preferences preferences = new Preferences(this.getApplicationContext());

        boolean isShow = false;
        NotificationSettings settings = preferences.getNotificationSettings();

        if(settings!=null) {
            // ROBOT_PAGE and RECORD_PUBLIC_BEST share the isAnother flag. Types without a case are
            // always shown while settings exist.
            switch (data.getPushType()) {
                case ROBOT_PAGE:
                    isShow = settings.isAnother();
                    break;
                case RECORD_PUBLIC:
                    isShow = settings.isRecordPublic();
                    break;
                case RECORD_PUBLIC_REQUEST:
                    isShow = settings.isRecordPublicRequest();
                    break;
                case NEW_COMMENT:
                    isShow = settings.isNewComment();
                    break;
                case RECORD_PUBLIC_BEST:
                    isShow = settings.isAnother();
                    break;
                default:
                    isShow = true;
            }

            if(!isShow){
                LogUtils.d(PushWorkingService.class.getName(), "skip push because of notification settings: " + isShow);
                return;
            }
        }

        // isShow can only still be false here when settings was null, because non-null settings
        // either set it to true or returned above.
        if(!isShow){
            LogUtils.d(PushWorkingService.class.getName(), "skip push because notification settings is null");
            return;
        }

        // The image download runs synchronously on the worker thread before the notification is
        // built.
        Bitmap bitmap = loadImageFromWeb(data);
        NotificationBuilder.defaultNotify(getBaseContext(), data, bitmap, this.isVibrate(), this.getRingtone());
    }

    /**
     * Returns false when no notification settings are stored.
     */
    private boolean isVibrate() {
        Preferences preferences = new Preferences(this.getApplicationContext());
        return preferences.getNotificationSettings()!=null && preferences.getNotificationSettings().isVibrate();
    }

    /**
     * An empty or null ringtone string gives a null Uri.
     */
    private Uri getRingtone(){
        Preferences preferences = new Preferences(this.getApplicationContext());
        if(StringUtils.isNotEmpty(preferences.getNotificationSettings().getRingtone())){
            return Uri.parse(preferences.getNotificationSettings().getRingtone());
        } else {
            return null;
        }
    }

}
