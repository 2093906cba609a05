/*
 * Manages a robot's media files on device storage and the local wake-up alarms built from a stored
 * alarm list. Robot files live under /robot/{id}/ in the app's external files directory: cover,
 * icon, ringtone, default audio and an audio_cache folder. They are fetched through
 * DownloadManager, and each existence check returns a URI or null. Fallback ringtone and audio are
 * copied from assets into internal storage. A private preferences file holds the robot id and
 * serialized robot, the active alarm list, the last sync time, per-alarm fired dates and the
 * number of request codes used by updateLocalAlarms, which removeLocalAlarms reads back to cancel
 * them all.
 */
package ru.prirelix.srv;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.prirelix.api.domain.Alarm;
import ru.prirelix.api.market.Robot;
import ru.prirelix.domain.PushAlarm;
import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.LogLevel;
import ru.prirelix.enu.PushType;
import ru.prirelix.util.AssetsUtils;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.ObjectSerializer;
import ru.prirelix.util.Preferences;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class AlarmService {

    /**
     * Used for storage directories, system services, preferences and local broadcasts; kept for
     * the life of this object.
     */
    private Context context;

    /**
     * Private "alarm.preferences" file holding the robot id, serialized robot, alarm list, sync
     * time, fired-date map and local alarm count; clearPreferences wipes it.
     */
    private SharedPreferences preferences;

    public AlarmService(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("alarm.preferences", Context.MODE_PRIVATE);
    }

    /**
     * MessageFormat formats the int with the default locale's number format, so id 1234 becomes
     * "/robot/1,234/cover.png" in an English locale. Every robot folder is named this way, and
     * clearAudioCache parses folder names back with NumberFormat.
     */
    private String getRobotCoverPath(int id){
        return MessageFormat.format("/robot/{0}/cover.png", id);
    }
    private String getRobotIconPath(int id){
        return MessageFormat.format("/robot/{0}/icon.png", id);
    }
    private String getRobotRingtonePath(int id){
        return MessageFormat.format("/robot/{0}/ringtone.mp3", id);
    }
    private String getRobotDefaultAudioPath(int id) { return  MessageFormat.format("/robot/{0}/default_audio.mp3", id); }
    /**
     * These two system paths are resolved against internal storage, not against the external files
     * directory used for the per-robot paths.
     */
    private String getSystemDefaultRingtonePath() { return "/robot/ringtone.mp3"; }
    private String getSystemDefaulAudioPath() { return "/robot/default_audio.mp3"; }
    private String getRobotAudioDir(int robotId) { return MessageFormat.format("/robot/{0}/audio_cache/", robotId); }
    /**
     * Example: robot 7 and content 42 give "/robot/7/audio_cache/42.mp3".
     */
    private String getRobotAudioPath(int robotId, int contentId) {
        return getRobotAudioDir(robotId) + MessageFormat.format("{0}.mp3", contentId); }

    /**
     * True only once the final cover.png exists; a download still named with the ".downloading"
     * suffix does not count.
     */
    public boolean isRobotCoverExists(int robotId) {
        URI cover = getExternalFileUri(getRobotCoverPath(robotId));
        return cover != null;
    }

    /**
     * Only queues the download and returns at once; the file appears later.
     */
    public void downloadRobotCover(int robotId, String contentUri) {
        final String subPath = getRobotCoverPath(robotId);
        downloadFile(robotId, subPath, contentUri);
    }

    /**
     * BitmapFactory returns null when the file is missing or cannot be decoded, so callers must
     * handle null.
     */
    public Bitmap getRobotCover(int id) {
        return getRobotImage(getRobotCoverPath(id));
    }

    public void saveRobotCover(int id, Bitmap cover) {
        saveRobotImage(getRobotCoverPath(id), cover);
    }

    public boolean isRobotIconExists(int robotId) {
        URI icon = getExternalFileUri(getRobotIconPath(robotId));
        return icon != null;
    }

    public void downloadRobotIcon(int robotId, String contentUri) {
        final String subPath = getRobotIconPath(robotId);
        downloadFile(robotId, subPath, contentUri);
    }

    public Bitmap getRobotIcon(int id) {
        return getRobotImage(getRobotIconPath(id));
    }

    public void saveRobotIcon(int id, Bitmap icon) {
        saveRobotImage(getRobotIconPath(id), icon);
    }

    /**
     * Walks the subfolders of /robot and, for each one whose name parses as a number, deletes that
     * robot's cached .mp3 audio. Covers, icons, ringtones and default audio are kept.
     */
    public void clearAudioCache()
    {
        LogUtils.d(AlarmService.class.getName(), "clearAudioCache");
        File dir = new File(getBasePathForExternalCache(), "/robot");
        File[] dirs = dir.listFiles();
        if(dirs == null) {
            return;
        }
        for(File f:dirs) {
            if(f.isDirectory()) {
                String dirName = f.getName();
                try{
                    // Only folders whose names parse as a locale-formatted number are treated as
                    // robots. Any other folder throws ParseException, which is logged and skipped.
                    int robotId = NumberFormat.getInstance().parse(dirName).intValue();
                    clearAudioCacheByRobotId(robotId);
                }
                catch(Exception ex) {
                    LogUtils.e(AlarmService.class.getName(), ex);
                }
            }
        }
    }

    /**
     * Deletes only regular files ending in ".mp3" inside the robot's audio_cache. A missing folder
     * makes listFiles return null, so nothing happens. A failed delete is only logged.
     */
    public void clearAudioCacheByRobotId(int robotId)
    {
        LogUtils.d(AlarmService.class.getName(), "clearAudioCacheByRobotId: " + robotId);
        File dir = new File(getBasePathForExternalCache(), getRobotAudioDir(robotId));
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f:files) {
                if(f.isFile() && f.getName().endsWith(".mp3")) {
                    LogUtils.d(AlarmService.class.getName(), "delete: " + f.getAbsolutePath());
                    if (!f.delete()) {
                        LogUtils.d(AlarmService.class.getName(), "Can't delete file: " + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Deletes files in the robot folder whose names start with "ringtone-", "cover-" or
     * "default_audio-". For example "cover-2.png" matches, but "cover.png", the icon and the
     * audio_cache folder do not.
     */
    public void cleanUpRobotFolder(int robotId) {
        LogUtils.d(AlarmService.class.getName(), "cleanUpRobotFolder: " + robotId);
        File dir = new File(getBasePathForExternalCache(), MessageFormat.format("/robot/{0}/", robotId));
        File[] files = dir.listFiles();
        if(files != null) {
            for(File f:files) {
                if(f.isFile() &&
                        (   f.getName().startsWith(getFilePrefix("ringtone.mp3"))
                                || f.getName().startsWith(getFilePrefix("cover.png"))
                                || f.getName().startsWith(getFilePrefix("default_audio.mp3"))) ) {
                    LogUtils.d(AlarmService.class.getName(), "delete: " + f.getAbsolutePath());
                    if (!f.delete()) {
                        LogUtils.d(AlarmService.class.getName(), "Can't delete file: " + f.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * Returns the name up to the first dot plus a hyphen: "default_audio.mp3" gives
     * "default_audio-". A name without a dot would make substring(0, -1) throw.
     */
    private String getFilePrefix(String fileName)
    {
        return fileName.substring(0, fileName.indexOf(".")) + "-";
    }

    private Bitmap getRobotImage(String path)
    {
        File file = new File(getBasePathForExternalCache(), path);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks for a full 32-bit bitmap so cover and icon keep their alpha channel.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.toString(), options);
    }

    private void saveRobotImage(String path, Bitmap image)
    {
        try {
            File file = new File(getBasePathForExternalCache(), path);
            // mkdirs also creates a directory named like the file itself. The delete below removes
            // that empty directory, or an older image, so the parents exist and the stream can
            // create the file.
            file.mkdirs();
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality argument 90 is ignored. Any exception is printed
                // and swallowed, so callers never learn that a save failed.
                image.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears earlier versioned files, then queues four downloads (ringtone, default audio, cover,
     * icon) and returns 4, the number queued. It returns 0 and does nothing when the robot or its
     * call is null.
     */
    public int downloadRobotDefaults(Robot robot) {
        LogUtils.d(AlarmService.class.getName(), "downloadRobotDefaults: " + robot);
        int result = 0;
        if(robot != null && robot.getCall() != null) {
            cleanUpRobotFolder(robot.getId());
            downloadRobotRingtone(robot.getId(), robot.getCall().getRingtone());
            downloadRobotAudioDefault(robot.getId(), robot.getCall().getAudio());
            downloadRobotCover(robot.getId(), robot.getCover());
            downloadRobotIcon(robot.getId(), robot.getIcon());
            result = 4;
        }
        return result;
    }
    /**
     * Trace: not push transport gives false; main client disabled gives true. Otherwise, not the
     * main client gives false. As main client, false only when a robot id and robot are stored and
     * their defaults are present; otherwise true.
     */
    public boolean isRobotDownloadRequired()
    {
        boolean result = true;
        Preferences preferences = new Preferences(context);
        if(!preferences.isRobotTransportPush())
            result = false;
        else if(!preferences.isDisableMainClient()) {
            if(!preferences.isMainClient())
                result = false;
            else if(getRobotId() != -1 && getRobot() != null && isRobotDefaultsDownloaded(getRobot()))
                result = false;
        }
        return result;
    }
    /**
     * Judged on the stored robot id and robot, not on any argument. False if either is missing.
     */
    public boolean isRobotContentValid()
    {
        boolean result = false;

        if(getRobotId() != -1 && getRobot() != null )
            result = isRobotDefaultsDownloaded(getRobot());

        return result;
    }
    /**
     * Requires ringtone, default audio and cover. The icon is not part of the check.
     */
    public boolean isRobotDefaultsDownloaded(Robot robot)
    {
        boolean result = false;
        if(robot != null) {
            Preferences preferences = new Preferences(context);
            result = isRobotRingtoneExists(robot.getId()) &&
                    isRobotAudioDefaultExists(robot.getId()) &&
                    isRobotCoverExists(robot.getId());
        }
        return result;
    }

    public boolean isRobotRingtoneExists(int robotId) {
        URI ringtone = getRobotRingtoneUri(robotId);
        return ringtone != null;
    }
    public URI getRobotRingtoneUri(int robotId) { return getExternalFileUri(getRobotRingtonePath(robotId)); }
    public void downloadRobotRingtone(int robotId, String contentUri) {
        final String subPath = getRobotRingtonePath(robotId);
        downloadFile(robotId, subPath, contentUri);
    }
    public boolean isRobotAudioDefaultExists(int robotId) {
        URI audio = getRobotAudioDefaultUri(robotId);
        return audio != null;
    }
    public URI getRobotAudioDefaultUri(int robotId) { return getExternalFileUri(getRobotDefaultAudioPath(robotId)); }
    public void downloadRobotAudioDefault(int robotId, String contentUri) {
        final String subPath = getRobotDefaultAudioPath(robotId);
        downloadFile(robotId, subPath, contentUri);
    }

    /**
     * Null until copyDefaultAudioFilesToInternalStorage has placed the asset copy.
     */
    public URI getSystemAudioDefaultUri() { return getInternalFileUri(getSystemDefaulAudioPath()); }

    /**
     * Cached audio is not downloaded again. A cache hit is only logged and reported as an
     * analytics event carrying the robot id.
     */
    public void downloadAlarmAudio(int robotId, int contentId, String contentUri) {

        if(!isAlarmAudioExists(robotId, contentId)) {
            final String subPath = getRobotAudioPath(robotId, contentId);
            downloadFile(robotId, subPath, contentUri);
        }else{
            LogUtils.d(AlarmService.class.getName(), "downloadAlarmAudio: Alarm audio already downloaded. robotId = " + robotId + ", contentId = " + contentId);

            Map<String, String> params = new HashMap<String, String>();
            params.put("robot id", Integer.toString(robotId));

            Utils.flurryLogEvent(context, "lrobots_content_loaded_from_cache", params);

        }
    }

    /**
     * Queues a hidden download of contentUri into the external files directory under subPath plus
     * ".downloading". Robot id is used only to create folders and for logging.
     */
    private void downloadFile(int robotId, String subPath, String contentUri) {
        DownloadManager.Request request;
        try {
            request = new DownloadManager.Request(Uri.parse(contentUri));
            // The title is the last path segment, so "/robot/7/cover.png" gets the title
            // "cover.png".
            if(subPath.lastIndexOf("/") != -1)
                request.setTitle(subPath.substring(subPath.lastIndexOf("/") + 1));
            request.setDescription(Long.toString(new Date().getTime()));
            if (Build.VERSION.SDK_INT >= 11) {
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            }
            request.setVisibleInDownloadsUi(false);
            // A temp file left by an earlier attempt is removed so the new download can use the
            // same name.
            File targetFile = new File(context.getExternalFilesDir(null), subPath + ".downloading");
            if(targetFile.exists())
            {
                LogUtils.d(AlarmService.class.getName(), "removing temporary file: " + subPath + ".downloading");
                if(!targetFile.delete())
                    LogUtils.d(AlarmService.class.getName(), "remove failed");
            }
            request.setDestinationInExternalFilesDir(context, null, subPath +  ".downloading");
        } catch (Exception e) {
            LogUtils.e(AlarmService.class.getName(), e);

            Intent intent = new Intent(BroadcastEvent.FILE_DOWNLOADED.getAction());
            intent.putExtra("value", false);
            intent.putExtra("reason", 9);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

            return;
        }

        try {
            // Creating the audio_cache folder also creates /robot/{id}/, the parent of every robot
            // subpath, before the download is queued.
            File targetFolder = new File(context.getExternalFilesDir(null),
                    getRobotAudioDir(robotId));
            targetFolder.mkdirs();
        } catch (Exception e) {
            LogUtils.e(AlarmService.class.getName(), e);
        }

        LogUtils.d(AlarmService.class.getName(), "downloadFile: " + contentUri + ", robotId: " + robotId + ", subPath: " + subPath);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        try {
            // An enqueue failure is shown as a toast only; no broadcast is sent in this case.
            manager.enqueue(request);
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public boolean isAlarmAudioExists(int robotId, int contentId) {
        URI audio = getAlarmAudio(robotId, contentId);
        return audio != null;
    }
    public URI getAlarmAudio(int robotId, int contentId) {
        return getExternalFileUri(getRobotAudioPath(robotId, contentId));
    }

    /**
     * Null means the file is absent; every exists/get method in this class relies on that.
     */
    private URI getExternalFileUri(String subPath) {
        File file = new File(context.getExternalFilesDir(null), subPath);
        if (file.exists()) {
            return file.toURI();
        }
        return  null;
    }

    private String getInternalDirectory() { return context.getApplicationContext().getFilesDir().getAbsolutePath(); }

    private URI getInternalFileUri(String subPath) {
        File file = new File(getInternalDirectory(), subPath);
        if (file.exists()) {
            return file.toURI();
        }
        return  null;
    }

    private File getBasePathForExternalCache() { return context.getExternalFilesDir(null); }

    /**
     * The robot ringtone is used only when its file exists and isRobotContentValid holds for the
     * stored robot. Otherwise it falls back to the internal default ringtone, and returns null if
     * that is missing too.
     */
    public URI getAlarmRingtone(int robotId) {
        //Check for robot ringtone:
        File file = new File(getBasePathForExternalCache(), getRobotRingtonePath(robotId));
        URI result = null;
        if (file.exists() && this.isRobotContentValid()) {
            result = file.toURI();
        }else{ //Fallback to static resource
            file = new File(getInternalDirectory(), getSystemDefaultRingtonePath());
            if(file.exists())
                result = file.toURI();
        }
        return  result;
    }

    /**
     * Copies only files that are missing, so existing copies are never overwritten. Failures are
     * logged and the method returns normally.
     */
    public void copyDefaultAudioFilesToInternalStorage() {

        try {

            File filePath = new File(getInternalDirectory(), "/robot/");
            filePath.mkdirs();
            filePath = new File(getInternalDirectory(), getSystemDefaultRingtonePath());
            if(!filePath.exists())
                AssetsUtils.copyAssetToStorage(context, "ringtone.mp3", filePath.getAbsolutePath());
            filePath = new File(getInternalDirectory(), getSystemDefaulAudioPath());
            if(!filePath.exists())
                AssetsUtils.copyAssetToStorage(context, "default_audio.mp3", filePath.getAbsolutePath());

        } catch (Exception e) {
            LogUtils.d(AlarmService.class.getName(), e);
        }
    }

    public void removeLocalAlarms(){

        LogUtils.d(AlarmService.class.getName(), "removeLocalAlarms");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, BackgroundService.class);
        // Request codes from 0 up to the larger of 20 and the count stored by updateLocalAlarms
        // are cancelled. Matching ignores extras, so the bare intent with the same code finds the
        // alarm set by createLocalAlarm. updateLocalAlarms uses three codes per alarm.
        int count = Math.max(20, preferences.getInt("alarm.local.count", 0));
        for(int i = 0; i < count; i++) {
            // Cancels both the scheduled alarm and the PendingIntent itself, so the code is free
            // for a fresh intent in createLocalAlarm.
            PendingIntent alarmPendingIntent = PendingIntent.getService(context, i, intent, PendingIntent.FLAG_ONE_SHOT);
            try {
                alarmManager.cancel(alarmPendingIntent);
                alarmPendingIntent.cancel();
            } catch (Exception e) {
                LogUtils.e(AlarmService.class.getName(), e);
                BackgroundService.log(context, LogLevel.ERROR, "alarm_service", "Can't cancel current pending intent: " + e.getMessage());
            }
        }
    }

    /**
     * Always clears previously scheduled alarms first, so alarms that left the list do not linger.
     * It then schedules new ones only for a push-transport main client whose main-client role is
     * not disabled.
     */
    public void updateLocalAlarms() {

        LogUtils.d(AlarmService.class.getName(), "updateLocalAlarms");
        removeLocalAlarms();

        Preferences preferences = new Preferences(context);

        if(!preferences.isRobotTransportPush()){
            LogUtils.d(AlarmService.class.getName(), "updateLocalAlarms: robot transport is GSM. Return.");
            return;
        }

        if(preferences.isDisableMainClient()){
            LogUtils.d(AlarmService.class.getName(), "updateLocalAlarms: Main client is disabled. Return.");
            return;
        }

        if(!preferences.isMainClient()){
            LogUtils.d(AlarmService.class.getName(), "updateLocalAlarms: client is not a main. Return.");
            return;
        }

        // Request code counter: alarm k in the list uses codes 3k, 3k+1 and 3k+2. Seven alarms use
        // codes 0 to 20 and store 21, one past the default removal range.
        int i = 0;
        List<Alarm> activeAlarms = getActiveAlarms();
        PushAlarm alarm;
        for(Alarm a : activeAlarms) {
            LogUtils.d(AlarmService.class.getName(), "updateLocalAlarms: alarm = " + a);
            try {
                // The first two wake-ups are silent; only the third, after the local push delay,
                // is not marked silent.
                alarm = new PushAlarm(PushType.ROBOT_ALARM, "audio", getRobotId(), 0, a.getId(), new Date().getTime() - 600000);
                alarm.setLocalPush(true);
                alarm.setSilentMode(true);

                createLocalAlarm(alarm, a.getNextAlarmTime() - 600000 , i++); //Ten minutes early

                alarm = new PushAlarm(PushType.ROBOT_ALARM, "audio", getRobotId(), 0, a.getId(), new Date().getTime() - 60000);
                alarm.setLocalPush(true);
                alarm.setSilentMode(true);

                createLocalAlarm(alarm, a.getNextAlarmTime() - 60000, i++); //Minute early

                alarm = new PushAlarm(PushType.ROBOT_ALARM, "audio", getRobotId(), 0, a.getId(), new Date().getTime() + getLocalPushDelay());
                alarm.setLocalPush(true);

                createLocalAlarm(alarm, a.getNextAlarmTime() + getLocalPushDelay() , i++); //Late by the local push delay

            } catch (Exception e) {
                LogUtils.e(AlarmService.class.getName(), e);
                BackgroundService.log(context, LogLevel.ERROR, "alarm_service", "Can't create local alarm: " + e.getMessage());
            }
        }
        // The count is written even when it is 0; the next removal still cancels at least 20
        // codes.
        this.preferences.edit().putInt("alarm.local.count", i).commit();
    }

    /**
     * Builds the PendingIntent before the time check, so a skipped past time still registers a
     * PendingIntent under this code; removeLocalAlarms cancels those as well.
     */
    private void createLocalAlarm(PushAlarm pushAlarm, long time, int requestCode) {
        LogUtils.d(AlarmService.class.getName(), "createLocalAlarm: pushAlarm = " + pushAlarm + ", requestCode = "+ requestCode);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BackgroundService.class);
        intent.putExtra("action_id", "show_robot_alarm");
        intent.putExtra("value", pushAlarm);

        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);
        // Times at or before now are not scheduled; for example, an alarm due in 30 seconds still
        // gets its late wake-up but loses the ten-minute and one-minute ones.
        if(time > new Date().getTime()){
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            LogUtils.d(AlarmService.class.getName(), "createLocalAlarm: date is " + new Date(time));
        }else
            LogUtils.d(AlarmService.class.getName(), "alarm skipped - date in the past: " + new Date(time));
    }

    private long getLocalPushDelay() {
        Preferences preferences = new Preferences(context);
        // 600000 ms (ten minutes) when a profile exists and getPrirelix() is not 4; otherwise 0.
        return (preferences.getProfile() != null && preferences.getProfile().getPrirelix() != 4) ? 600000 : 0;
    }

    /**
     * Day key in the default time zone, so fired marks compare by calendar day, not by 24-hour
     * span.
     */
    private String getNowDate(){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(new Date());
    }

    /**
     * True only when the stored date for this alarm equals today. A mark from yesterday or an
     * empty mark reads as not fired. A read failure is logged and gives false.
     */
    public boolean isAlarmFired(int alarmId){

        LogUtils.d(AlarmService.class.getName(), "isAlarmFired: alarmId = " + alarmId);

        boolean result = false;
        String strMap = preferences.getString("alarm.local.map", "");
        if(StringUtils.isEmpty(strMap)){
            LogUtils.d(AlarmService.class.getName(), "isAlarmFired: empty - return false");
        }else {
            try{
                HashMap<Integer, String> nMap = (HashMap<Integer, String>) ObjectSerializer.deserialize(strMap);
                if(nMap == null)nMap = new HashMap<Integer, String>();
                result = getNowDate().equals(nMap.get(alarmId));
                LogUtils.d(AlarmService.class.getName(), "isAlarmFired: result = " + result + ", map value = " + nMap.get(alarmId));
            }catch (IOException e) {
                LogUtils.d(AlarmService.class.getName(), e);
            }
        }
        return result;
    }
    /**
     * Read-modify-write of the serialized map. A null result starts a new map, and an IOException
     * leaves the stored map unchanged.
     */
    public void setAlarmFired(int alarmId){ setAlarmFired(alarmId, getNowDate()); }
    private void setAlarmFired(int alarmId, String date){

        LogUtils.d(AlarmService.class.getName(), "setAlarmFired: alarmId = " + alarmId + ", date = " + date);
        HashMap<Integer, String> nMap;
        String strMap = preferences.getString("alarm.local.map", "");
        try{
            nMap = (HashMap<Integer, String>) ObjectSerializer.deserialize(strMap);
            if(nMap == null)nMap = new HashMap<Integer, String>();
            nMap.put(alarmId, date);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("alarm.local.map", ObjectSerializer.serialize(nMap));
            editor.commit();
        }catch (IOException e) {
            LogUtils.d(AlarmService.class.getName(), e);
        }
    }
    /**
     * Stores an empty string, which never equals a date, so isAlarmFired returns false; the entry
     * stays in the map.
     */
    public void clearFiredAlarm(int alarmId){
        LogUtils.d(AlarmService.class.getName(), "clearFiredAlarm: " + alarmId);
        setAlarmFired(alarmId, "");
    }

    /**
     * An empty or unreadable value gives Collections.emptyList(), which is immutable.
     */
    public List<Alarm> getActiveAlarms() {

        List<Alarm> result;
        String value = preferences.getString("alarm.list", "");
        if (StringUtils.isEmpty(value)) {
            result = Collections.<Alarm>emptyList();
        } else {
            try {
                result = (List<Alarm>) ObjectSerializer.deserialize(value);
            } catch (Exception e) {
                LogUtils.e(AlarmService.class.getName(), e);
                result = Collections.<Alarm>emptyList();
            }
        }
        return result;
    }

    /**
     * Only alarms whose getIsActive() is true are kept. The sync time is stamped in the same edit.
     */
    public void setActiveAlarms(List<Alarm> alarms){
        SharedPreferences.Editor editor = preferences.edit();
        ArrayList<Alarm> activeAlarms = new ArrayList<Alarm>();
        for (Alarm a :alarms) {
            if(a.getIsActive())activeAlarms.add(a);
        }

        try {
            editor.putString("alarm.list", ObjectSerializer.serialize(activeAlarms));
            editor.putLong("last.sync.date", new Date().getTime());
        } catch (Exception e) {
            LogUtils.e(AlarmService.class.getName(), e);
        }
        // If serialization failed, neither put ran, so the commit keeps the previous list and sync
        // time.
        editor.commit();
    }

    /**
     * Null when no alarm list has ever been saved.
     */
    public Date getLastSyncTime() {
        long time = preferences.getLong("last.sync.date", -1);
        return time != -1 ? new Date(time) : null;
    }

    public int getRobotId() { return preferences.getInt("robot.id", -1); }

    /**
     * Changing the id clears the stored robot through setRobot(null); setting the same id keeps
     * it.
     */
    public void setRobotId(int robotId)
    {
        int previousRobotId = getRobotId();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("robot.id", robotId);
        editor.commit();

        if(previousRobotId != robotId)//Invalidate stored robot
            setRobot(null);
    }

    /**
     * Null when nothing is stored or when deserialization fails.
     */
    public Robot getRobot()
    {
        Robot result;
        String value = preferences.getString("robot", "");
        if (StringUtils.isEmpty(value)) {
            result = null;
        } else {
            try {
                result = (Robot) ObjectSerializer.deserialize(value);
            } catch (Exception e) {
                LogUtils.d(AlarmService.class.getName(), e);
                result = null;
            }
        }
        return result;
    }

    public void setRobot(Robot robot)
    {
        SharedPreferences.Editor editor = preferences.edit();
        try {
            editor.putString("robot", ObjectSerializer.serialize(robot));
        } catch (IOException e) {
            LogUtils.d(AlarmService.class.getName(), e);
        }
        editor.commit();
    }

    /**
     * Drops everything except the robot id and robot, including the alarm list, sync time, fired
     * marks and local alarm count; after this, removeLocalAlarms falls back to 20 codes.
     */
    public void clearPreferences()
    {
        LogUtils.d(AlarmService.class.getName(), "clearPreferences");
        Robot robot = getRobot();
        int robotId = getRobotId();

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        // Order matters. After clear, getRobotId returns -1, so restoring id 5 calls
        // setRobot(null), and the following setRobot puts the robot back. In the reverse order the
        // robot would be lost.
        setRobotId(robotId);//Restore robot id
        setRobot(robot);
    }

}
