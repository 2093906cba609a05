/*
 * Shows a robot alarm as a full-screen incoming call over the lock screen: it rings with a glow
 * pad, vibration and a ringtone, and when answered it plays the robot's audio content. Every sound
 * goes through start commands to PlaybackService. A RobotAlarmState field moves STARTING → RINGING
 * → PLAYING or BREAK → DONE, and renderState redraws the screen from that state alone. A scheduled
 * executor ticks every 100 ms into a main-thread Handler that drives the ringing. A delayed
 * runnable turns an unanswered ring into a missed-alarm notification. Playback broadcasts,
 * received only between onResume and onPause, update progress and move the state between PLAYING
 * and DONE.
 */
package ru.prirelix.ui.robot;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.flurry.android.FlurryAgent;

import java.io.Serializable;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.ixraren.ui.GlowPadBackport.GlowPadView;

import ru.prirelix.APIActivity;
import ru.prirelix.R;
import ru.prirelix.api.market.Robot;
import ru.prirelix.enu.MediaType;
import ru.prirelix.media.Playable;
import ru.prirelix.srv.AlarmService;
import ru.prirelix.srv.BackgroundService;
import ru.prirelix.srv.PlaybackService;
import ru.prirelix.ui.alarm.AlarmActivity;
import ru.prirelix.util.DateHelper;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NotificationBuilder;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class RobotPushActivity extends APIActivity {
    private AQuery aq;
    private Handler mTimerHandler;
    private ScheduledExecutorService mTimer;
    /**
     * Counts 100 ms ticks while RINGING and wraps at 25, so the pad pings every 2.5 s; -1 marks
     * that the ringing timeout has already run.
     */
    private int glowPingCount = 0;
    /**
     * Milliseconds from UPDATE broadcasts, -1 when the extra is missing; the close handler divides
     * them by 1000 to get seconds.
     */
    private int duration, position;
    /**
     * playing does double duty: while RINGING it tracks the ringtone (see isRingtonePlaying),
     * otherwise the robot content; speakerPhone is the user's routing choice, applied once ringing
     * ends.
     */
    private boolean speakerPhone, playing, local;
    /**
     * -1 means not supplied; onTrigger sends 0 in place of a -1 contentId.
     */
    private int alarmId = -1, contentId = -1;
    /**
     * Set when the intent extras are first read and passed to the missed-alarm notification; it is
     * not saved in the instance state.
     */
    private long initializationTime;
    private GlowPadView glowPad;
    private RobotAlarmState robotAlarmState;
    private AlarmService alarmService;
    /**
     * Posted by renderState with a 600000 ms (10 min) delay each time RINGING is rendered, so
     * onResume can queue several copies.
     */
    Runnable ringingTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The -1 check makes the first copy to fire do the work; later copies find -1 and do
            // nothing.
            if (robotAlarmState == RobotAlarmState.RINGING && glowPingCount != -1) {
                LogUtils.d(RobotPushActivity.class.getName(), "postDelayed: ringing timeout");
                glowPingCount = -1;
                // The ringtone is stopped while the state is still RINGING, because
                // stopRingtoneIfPlaying only sends a stop in that state.
                stopRingtoneIfPlaying();
                setSpeakerphone(speakerPhone);
                stopTimer();
                cancelNotification();
                NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Uses id 88, which differs from the ongoing notification's 77, so the
                // cancelNotification call above leaves this one visible.
                mNM.notify(88, NotificationBuilder.createAlarmForMissedAlarm(
                        RobotPushActivity.this,
                        alarmService.getRobot(),
                        "5 минут",
                        initializationTime,
                        contentId,
                        alarmId));
                Map<String, String> params = new HashMap<String, String>();
                params.put("from", "robot push activity");
                Utils.flurryLogEvent(getApplicationContext(), "lrobots_banner_showed", params);
                finish();
            }
        }
    };
    BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if ("ru.prirelix.media.service.UPDATE".equals(intent.getAction())) {
                    duration = intent.getIntExtra("ru.prirelix.media.service.DURATION", -1);
                    position = intent.getIntExtra("ru.prirelix.media.service.POSITION", -1);
                    switch (robotAlarmState) {
                        // During ringing, updates come from the ringtone, so they only refresh the
                        // flag and must never switch the state to PLAYING.
                        case RINGING:
                            playing = intent.getBooleanExtra("ru.prirelix.media.service.IS_PLAYING", true);
                            break;
                        default:
                            //update time
                            if (position != -1 && robotAlarmState == RobotAlarmState.PLAYING) {
                                aq.id(R.id.call_status).text(DateHelper.timeToStr(position));
                            }
                            playing = intent.getBooleanExtra("ru.prirelix.media.service.IS_PLAYING", true);
                            // A missing IS_PLAYING extra counts as true. An update reporting false
                            // while PLAYING ends the call as DONE; true in any other non-ringing
                            // state returns to PLAYING.
                            if (!playing && robotAlarmState == RobotAlarmState.PLAYING)
                                changeState(RobotAlarmState.DONE);
                            if (playing && robotAlarmState != RobotAlarmState.PLAYING)
                                changeState(RobotAlarmState.PLAYING);
                            break;
                    }
                }
                // Errors are only logged; CHANGE is registered in onResume but is not handled
                // here.
                if ("ru.prirelix.media.service.ERROR".equals(intent.getAction())) {
                    int error = intent.getExtras().getInt("ru.prirelix.media.service.ERROR");
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Extra error", Integer.toString(error));
                    FlurryAgent.logEvent("lrobots_content_play_error", params);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d(RobotPushActivity.class.getName(), "onCreate: " + robotAlarmState);
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();
        setContentView(R.layout.robot_push);
        glowPad = (GlowPadView) findViewById(R.id.incomingCallWidget);
        alarmService = new AlarmService(this);
        // Default for a fresh start; a restored bundle overwrites it just below.
        robotAlarmState = RobotAlarmState.STARTING;
        // A restored instance keeps its saved state; only STARTING and RINGING go through the
        // view customizing, timer and RINGING render below.
        if (savedInstanceState != null) {
            robotAlarmState = (RobotAlarmState) savedInstanceState.getSerializable("robotAlarmState");
            playing = savedInstanceState.getBoolean("playing");
            speakerPhone = savedInstanceState.getBoolean("speakerPhone");
            local = savedInstanceState.getBoolean("us.local");
            glowPingCount = savedInstanceState.getInt("glowPingCount");
            contentId = savedInstanceState.getInt("contentId");
            alarmId = savedInstanceState.getInt("alarmId");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            FlurryAgent.logEvent("lrobots_call_dialog_showed", params);
        }
        // Intent extras override restored ids; Bundle.getInt returns 0 for an absent key, so a
        // present bundle without "id" gives contentId 0, not -1.
        if (getIntent().getExtras() != null) {
            contentId = getIntent().getExtras().getInt("id");
            alarmId = getIntent().getExtras().getInt("alarm");
            local = getIntent().getExtras().getBoolean("us.local");
            // The field is 0 only in a new instance, so it is set here whenever extras exist.
            if (initializationTime == 0)
                initializationTime = (new Date()).getTime();
        }
        LogUtils.d(RobotPushActivity.class.getName(), "getExtras() != null: contentId = " + contentId + ", alarmId = " + alarmId);
        aq = new AQuery(this);
        aq.id(R.id.close_button).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                stopAudio();
                stopTimer();
                cancelNotification();
                // Float division: position 30000 and duration 120000 give 25. With both still at
                // -1 the result is 100, and a zero duration yields a non-finite float before the
                // int cast.
                float percent_listened = ((float) position) / duration * 100;
                Map<String, String> params = new HashMap<String, String>();
                params.put("duration", Integer.toString(duration / 1000));
                params.put("pl_sec", Integer.toString(position / 1000));
                params.put("pl_pr", Integer.toString((int) percent_listened));
                params.put("content_id", Integer.toString(contentId));
                Utils.flurryLogEvent(getApplicationContext(), "lrobots_content_play_info", params);
                startActivity(new Intent(RobotPushActivity.this, AlarmActivity.class));
                finish();
            }
        });
        aq.id(R.id.rewind_button).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                rewindAudio();
            }
        });
        // The toggle's checked state becomes the stored choice and is applied to routing at once.
        aq.id(R.id.speaker_button).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                ToggleButton toggleButton = (ToggleButton) view;
                speakerPhone = toggleButton.isChecked();
                setSpeakerphone(speakerPhone);
            }
        });
        // A fresh start or a restored ringing instance re-enters ringing with new views, timer and
        // timeout; other restored states keep their screen, and onResume renders it.
        if (robotAlarmState == RobotAlarmState.STARTING || robotAlarmState == RobotAlarmState.RINGING) {
            customizeViews();
            initializeTimer();
            changeState(RobotAlarmState.RINGING);
        }
        glowPad.setOnTriggerListener(new GlowPadView.OnTriggerListener() {
            @Override
            public void onGrabbed(View view, int i) {
            }

            @Override
            public void onReleased(View view, int i) {
            }

            @Override
            public void onTrigger(View view, int target) {
                // Target 0 answers and plays content, 1 does nothing, and 2 declines and closes
                // the activity.
                switch (target) {
                    case 0:
                        // Set before changeState so that renderState(PLAYING) routes audio with
                        // the speaker off and MODE_IN_CALL.
                        speakerPhone = false;
                        // The state changes before playRobotContent so the ringtone is stopped,
                        // with the state still RINGING, before the content starts.
                        changeState(RobotAlarmState.PLAYING);
                        playRobotContent();
                        BackgroundService.executeAlarmCalledCommand(getApplicationContext(),
                                alarmId, contentId != -1 ? contentId : 0, local);
                        Utils.flurryLogEvent(getApplicationContext(), "lrobots_dialog_showed", new HashMap<String, String>());
                        break;

                    case 1:
                        break;

                    case 2:
                        changeState(RobotAlarmState.BREAK);
                        Utils.flurryLogEvent(getApplicationContext(), "lrobots_dialog_break", new HashMap<String, String>());
                        finish();
                        break;
                }
                // The pad returns to its initial position after every target, including the no-op
                // one.
                glowPad.reset(true);
            }

            @Override
            public void onGrabbedStateChange(View view, int i) {
            }

            @Override
            public void onFinishFinalAnimation() {
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Stopping the ringtone must come before the assignment, because stopRingtoneIfPlaying checks
     * that the state is still RINGING.
     */
    private void changeState(RobotAlarmState state) {
        if (robotAlarmState == RobotAlarmState.RINGING && state != RobotAlarmState.RINGING)
            stopRingtoneIfPlaying();
        robotAlarmState = state;
        renderState();
    }

    /**
     * STARTING matches no case and renders an empty status with the glow pad hidden; onResume
     * calls this too, so each case must be safe to repeat.
     */
    private void renderState() {
        int glowPadVisibility = View.GONE;
        String callStatus = "";
        switch (robotAlarmState) {
            case RINGING:
                setSpeakerphone(true);
                callStatus = "ВХОДЯЩИЙ ВЫЗОВ";
                glowPadVisibility = View.VISIBLE;
                // Clearing the flag makes the next pingGlow tick start the ringtone.
                playing = false;
                // Null when initializeTimer was not called in this instance; then no timeout is
                // scheduled.
                if (mTimerHandler != null)
                    mTimerHandler.postDelayed(ringingTimeoutRunnable, 600000);
                break;
            case PLAYING:
                stopRingtoneIfPlaying();
                setSpeakerphone(speakerPhone);
                playing = true;
                callStatus = "";
                // Ending the timer stops pings, vibration and ringtone restarts for the rest of
                // the call.
                stopTimer();
                break;
            case BREAK:
                callStatus = "";
                stopRingtoneIfPlaying();
                playing = false;
                // BREAK keeps the pad visible, unlike PLAYING and DONE.
                glowPadVisibility = View.VISIBLE;
                stopTimer();
                break;
            case DONE:
                callStatus = "Разговор завершен";
                playing = false;
                stopTimer();
                break;
        }
        aq.id(R.id.call_status).text(callStatus);
        aq.id(R.id.robot_push_glow_pad).visibility(glowPadVisibility);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.d(RobotPushActivity.class.getName(), "onDestroy");
        // Leaves audio routed to the speaker in normal mode, undoing the call-style routing.
        setSpeakerphone(true);
        cancelNotification();
        stopTimer();
        if (mTimerHandler != null)
            mTimerHandler.removeCallbacksAndMessages(null);
        stopAudio();
    }

    /**
     * true turns the speaker on with MODE_NORMAL; false turns it off with MODE_IN_CALL, which
     * routes playback to the earpiece.
     */
    private void setSpeakerphone(boolean speakerPhone) {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            LogUtils.d(RobotPushActivity.class.getName(), "setSpeakerphone: " + speakerPhone + " ,mode: " + audioManager.getMode());
            audioManager.setSpeakerphoneOn(speakerPhone);
            audioManager.setMode(speakerPhone ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_CALL);
        }
    }

    private void initializeTimer() {
        // A no-argument Handler binds to the current thread's looper, so ticks from the executor
        // thread run pingGlow on the UI thread, where views may be touched; the ringing timeout
        // uses this Handler too.
        mTimerHandler = new Handler() {
            public void handleMessage(Message msg) {
                pingGlow();
            }
        };
        mTimer = Executors.newScheduledThreadPool(1);
        // First tick after 50 ms, then 100 ms after each tick completes; stopTimer shuts this
        // down.
        mTimer.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                mTimerHandler.sendMessage(mTimerHandler.obtainMessage());
            }
        }, 50L, 100L, TimeUnit.MILLISECONDS);
    }

    private void pingGlow() {
        switch (robotAlarmState) {
            case BREAK:
            case PLAYING:
            case DONE:
                break;
            case RINGING:
                // Ticks count 0..24: the pad pings and the phone vibrates at 0, so every 25 ticks
                // (about 2.5 s).
                if (glowPingCount == 25)
                    glowPingCount = 0;
                if (glowPingCount == 0) {
                    glowPad.ping();
                    vibrate();
                }
                glowPingCount++;
                // Re-checked every tick, so the ringtone restarts within 100 ms once an update
                // reports it is not playing.
                if (!isRingtonePlaying())
                    playRingtone();
                break;
        }
    }

    /**
     * Relies on the shared flag kept by renderState and playback broadcasts, not on querying the
     * service.
     */
    private boolean isRingtonePlaying() {
        return playing;
    }

    private void playRingtone() {
        LogUtils.d(RobotPushActivity.class.getName(), "playRingtone");
        Robot robot = alarmService.getRobot();

        // Without a robot, id 0 is used for both the ringtone lookup and the Playable.
        URI uri = alarmService.getAlarmRingtone(robot != null ? robot.getId() : 0);
        if (uri != null) {
            Playable pl = Playable.PlayableFactory.genericPlayable(robot != null ? robot.getId() : 0, uri, MediaType.ROBOT_RINGTONE);
            Intent intent = new Intent(this, PlaybackService.class);
            intent.setAction("ru.prirelix.media.service.PLAY_ENTRY");
            intent.putExtra("PLAYABLE_TYPE", pl);
            startService(intent);
        }
    }

    private void stopRingtoneIfPlaying() {
        // Sends a stop only while ringing with the flag set, then blocks the calling thread for
        // 100 ms in every case, including from the UI thread.
        if (isRingtonePlaying() && robotAlarmState == RobotAlarmState.RINGING) {
            Intent intent = new Intent(this, PlaybackService.class);
            intent.setAction("ru.prirelix.media.service.STOP_PLAYBACK");
            startService(intent);
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtils.e(RobotPushActivity.class.getName(), e);
        }
    }

    /**
     * Fallback chain: the robot's audio for contentId, then the robot default, then the system
     * default when the uri is still null or the robot content is invalid; errorParam records which
     * fallback was used.
     */
    private void playRobotContent() {
        Map<String, String> params = new HashMap<String, String>();
        Robot robot = alarmService.getRobot();
        URI uri = alarmService.getAlarmAudio(robot != null ? robot.getId() : 0, contentId);
        String errorParam = null;
        if (uri == null) {
            uri = alarmService.getRobotAudioDefaultUri(robot != null ? robot.getId() : 0);
            errorParam = "robot default";
        }
        if (uri == null || !alarmService.isRobotContentValid()) {
            uri = alarmService.getSystemAudioDefaultUri();
            errorParam = "system default";
        }
        // With no source at all, the user sees a toast and the state stays as the caller set it.
        if (uri == null) {
            params.put("content", "not found");
            Utils.flurryLogEvent(getApplicationContext(), "lrobots_default_content_played", params);
            Toast.makeText(RobotPushActivity.this, "Аудио контент не найден", Toast.LENGTH_LONG).show();
        } else {
            if (StringUtils.isNotEmpty(errorParam)) {
                params.put("content", errorParam);
                Utils.flurryLogEvent(getApplicationContext(), "lrobots_default_content_played", params);
            }
            Playable pl = Playable.PlayableFactory.genericPlayable(robot != null ? robot.getId() : 0, uri, MediaType.ROBOT_ALARM);
            Intent intent = new Intent(this, PlaybackService.class);
            intent.setAction("ru.prirelix.media.service.PLAY_ENTRY");
            intent.putExtra("PLAYABLE_TYPE", pl);
            startService(intent);
        }
    }

    /**
     * When nothing is playing, the content is started from scratch in PLAYING; otherwise it seeks
     * to position 0.
     */
    private void rewindAudio() {
        LogUtils.d(RobotPushActivity.class.getName(), "rewindAudio: playing = " + playing + ", state = " + robotAlarmState);
        if (!playing) {
            changeState(RobotAlarmState.PLAYING);
            playRobotContent();
        } else {
            Intent intent = new Intent(this, PlaybackService.class);
            intent.setAction("ru.prirelix.media.service.SEEK_TO");
            intent.putExtra("ru.prirelix.media.service.SEEK_TO", 0);
            startService(intent);
        }
    }

    /**
     * Sent unconditionally, whatever is playing.
     */
    private void stopAudio() {
        Intent intent = new Intent(this, PlaybackService.class);
        intent.setAction("ru.prirelix.media.service.STOP_PLAYBACK");
        startService(intent);
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            try {
                v.vibrate(500);
            } catch (Exception e) {
                LogUtils.e(RobotPushActivity.class.getName(), e);
            }
        }
    }

    /**
     * Ongoing notification id 77: posted in onPause and cancelled on resume, close, timeout and
     * destroy.
     */
    private void showNotification() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.notify(77, NotificationBuilder.createAlarmRobotNotification(this, alarmService.getRobot(), "22:22"));
    }

    private void cancelNotification() {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNM.cancel(77);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d(RobotPushActivity.class.getName(), "onResume: " + robotAlarmState);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ru.prirelix.media.service.UPDATE");
        filter.addAction("ru.prirelix.media.service.CHANGE");
        filter.addAction("ru.prirelix.media.service.ERROR");
        registerReceiver(playbackReceiver, filter);
        // The activity is visible again, so the notification posted in onPause is withdrawn.
        cancelNotification();
        renderState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // that case is ignored.
        try {
            unregisterReceiver(playbackReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        // STARTING and BREAK post no notification.
        if (robotAlarmState == RobotAlarmState.RINGING ||
                robotAlarmState == RobotAlarmState.PLAYING ||
                robotAlarmState == RobotAlarmState.DONE)
            showNotification();
    }

    /**
     * mTimer is null until initializeTimer runs, and the isShutdown check makes repeated calls
     * harmless.
     */
    private void stopTimer() {
        LogUtils.d(RobotPushActivity.class.getName(), "stopTimer");
        if (mTimer != null && !mTimer.isShutdown())
            mTimer.shutdown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("robotAlarmState", robotAlarmState);
        outState.putBoolean("playing", playing);
        outState.putBoolean("speakerPhone", speakerPhone);
        outState.putBoolean("us.local", local);
        outState.putInt("glowPingCount", glowPingCount);
        outState.putInt("contentId", contentId);
        outState.putInt("alarmId", alarmId);
    }

    @Override
    public void onAttachedToWindow() {
        // Lets the call screen appear over the lock screen, wake the display and keep it on.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    /** Setup views according to the robot */
    private void customizeViews() {
        // robot is dereferenced only when isRobotContentValid passes.
        Robot robot = alarmService.getRobot();
        if (alarmService.isRobotContentValid()) {
            aq.id(R.id.robot_name).text(robot.getCall().getContact());
            int color = getResources().getColor(R.color.blue_dark_2);
            try {
                // An unparseable robot color keeps the default dark blue.
                color = Color.parseColor(robot.getColor());
            } catch (IllegalArgumentException e) {
                LogUtils.e(RobotPushActivity.class.getName(), e);
            }
            if (alarmService.getRobotCover(robot.getId()) != null) {
                aq.id(R.id.robot_cover).image(alarmService.getRobotCover(robot.getId()));
            } else {
                aq.id(R.id.robot_cover).image(R.drawable.contact_720);
                // Without a cover, the default color is used even when the robot's color parsed.
                color = getResources().getColor(R.color.blue_dark_2);
            }

            // set gradient with selected color to the bottom layout
            int r = ((color >> 16) & 0xFF);
            // Worked example: 0xFF336699 gives r 0x33, g 0x66, b 0x99; the transparent twin has
            // alpha 0, so the gradient fades from the opaque color at the bottom to clear at the
            // top.
            int g = ((color >> 8) & 0xFF);
            int b = ((color) & 0xFF);
            int transparentColor = Color.argb(0, r, g, b);
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                    new int[]{color, transparentColor});
            gd.setCornerRadius(0f);
            aq.id(R.id.bottom_gradient_layout).getView().setBackgroundDrawable(gd);
            aq.id(R.id.root_layout).backgroundColor(color);
        } else {
            // Fallback look when the robot content is not valid: a fixed name, the default cover
            // and the default color.
            aq.id(R.id.robot_name).text("Будист");
            aq.id(R.id.robot_cover).image(R.drawable.contact_720);
            aq.id(R.id.root_layout).backgroundColor(getResources().getColor(R.color.blue_dark_2));
        }
    }

    /**
     * Saved in the instance bundle through putSerializable and read back with a cast in onCreate.
     */
    private enum RobotAlarmState implements Serializable {
        STARTING, RINGING, PLAYING, DONE, BREAK
    }

}
