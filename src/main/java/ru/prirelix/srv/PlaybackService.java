/*
 * Runs one MediaPlayer at a time, driven by start intents through onStartCommand. play releases
 * any old player, builds a new one and prepares it asynchronously. The prepared, completion and
 * error listeners then move state from PREPARING to PLAYING, COMPLETED or FAILED, and ignore
 * callbacks from a player already replaced. While PLAYING, updateRunnable reposts itself on the
 * handler to report progress. release is the one teardown path, used before each new entry, on
 * failure, on stop and in onDestroy.
 */
package ru.prirelix.srv;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;

import ru.prirelix.enu.MediaType;
import ru.prirelix.media.Playable;
import ru.prirelix.util.LogUtils;

/**
 * Plays one Playable at a time for the call screen. Commands come as start intents:
 * PLAY_ENTRY (extra "PLAYABLE_TYPE"), STOP_PLAYBACK and SEEK_TO (extra SEEK_TO, ms).
 * While playing it broadcasts UPDATE (DURATION, POSITION, IS_PLAYING) every half second, and a
 * last UPDATE with IS_PLAYING false when the entry ends or is stopped; a failure broadcasts ERROR.
 * Broadcasts are global (sendBroadcast) within the app's package.
 */
public class PlaybackService extends Service {

    /**
     * Every action and extra name uses this prefix except EXTRA_PLAYABLE, and senders and
     * receivers must use exactly these strings.
     */
    private static final String PREFIX = "ru.prirelix.media.service.";
    private static final String ACTION_PLAY_ENTRY = PREFIX + "PLAY_ENTRY";
    private static final String ACTION_STOP_PLAYBACK = PREFIX + "STOP_PLAYBACK";
    private static final String ACTION_SEEK_TO = PREFIX + "SEEK_TO";
    private static final String ACTION_UPDATE = PREFIX + "UPDATE";
    private static final String ACTION_ERROR = PREFIX + "ERROR";
    private static final String EXTRA_PLAYABLE = "PLAYABLE_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "SEEK_TO";
    private static final String EXTRA_DURATION = PREFIX + "DURATION";
    private static final String EXTRA_POSITION = PREFIX + "POSITION";
    private static final String EXTRA_IS_PLAYING = PREFIX + "IS_PLAYING";
    private static final String EXTRA_ERROR = PREFIX + "ERROR";

    private static final long UPDATE_INTERVAL = 500;

    /**
     * A null state means idle, as before the first play or after stopPlayback. A COMPLETED entry
     * is played again from the start when requested.
     */
    private enum State {PREPARING, PLAYING, COMPLETED, FAILED}

    /**
     * Always the newest player. Listeners compare their MediaPlayer with it to drop callbacks from
     * a released one.
     */
    private MediaPlayer player;
    private Playable current;
    private State state;
    private Handler handler;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once state leaves PLAYING or the player is gone, and
            // release also removes any pending run.
            if (state == State.PLAYING && player != null) {
                sendUpdate(player.getDuration(), player.getCurrentPosition(), true);
                handler.postDelayed(this, UPDATE_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY_ENTRY.equals(action)) {
            play((Playable) intent.getSerializableExtra(EXTRA_PLAYABLE));
        } else if (ACTION_STOP_PLAYBACK.equals(action)) {
            stopPlayback();
            // onDestroy then calls release again, which does nothing because player is already
            // null.
            stopSelf();
        } else if (ACTION_SEEK_TO.equals(action)) {
            // Seeking is ignored while preparing and after completion or failure. PLAYING always
            // has a non-null player, because every path that nulls it also changes state.
            if (state == State.PLAYING) {
                player.seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * The same entry is not restarted while it prepares or plays (the screen repeats the request
     * until it hears IS_PLAYING), nor retried after it failed. A different entry replaces the
     * current one without an end broadcast, so the screen does not take the swap for an end.
     */
    private void play(Playable playable) {
        // An entry without a URI is dropped with no broadcast.
        if (playable == null || playable.getUri() == null) {
            return;
        }
        if (playable.equals(current)) {
            if (state == State.PREPARING || state == State.FAILED) {
                return;
            }
            // Only resends the current progress, so the screen learns that the entry is playing.
            if (state == State.PLAYING) {
                sendUpdate(player.getDuration(), player.getCurrentPosition(), true);
                return;
            }
        }
        LogUtils.d(PlaybackService.class.getName(), "play: " + playable);
        // Reached for a new entry or a COMPLETED repeat of the current one.
        release();
        current = playable;
        state = State.PREPARING;
        player = new MediaPlayer();
        player.setAudioStreamType(getStreamType(playable.getMediaType()));
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Ignores a callback from a player that has since been replaced or released.
                if (mp != player) {
                    return;
                }
                mp.start();
                state = State.PLAYING;
                handler.post(updateRunnable);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                state = State.COMPLETED;
                handler.removeCallbacks(updateRunnable);
                // Position equals duration so the screen shows the end.
                sendUpdate(mp.getDuration(), mp.getDuration(), false);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mp == player) {
                    // Reports extra when it is non-zero and what otherwise. For example, what 1
                    // with extra 0 reports 1.
                    fail(extra != 0 ? extra : what);
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                return true;
            }
        });
        try {
            // A file URI becomes a path, and a malformed one throws and is caught below. Other
            // schemes are passed as text.
            if ("file".equals(playable.getUri().getScheme())) {
                player.setDataSource(new File(playable.getUri()).getAbsolutePath());
            } else {
                player.setDataSource(playable.getUri().toString());
            }
            player.prepareAsync();
        } catch (Exception e) {
            LogUtils.e(PlaybackService.class.getName(), e);
            fail(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private int getStreamType(MediaType type) {
        if (type == MediaType.ROBOT_ALARM) {
            // Follows the call screen's earpiece/speaker switch (MODE_IN_CALL).
            return AudioManager.STREAM_VOICE_CALL;
        }
        if (type == MediaType.ROBOT_RINGTONE) {
            return AudioManager.STREAM_ALARM;
        }
        // Any other type, including null, plays on the music stream.
        return AudioManager.STREAM_MUSIC;
    }

    private void fail(int error) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.putExtra(EXTRA_ERROR, error);
        broadcast(intent);
        release();
        // ERROR is sent before the final UPDATE. current is kept while state is FAILED, so play
        // refuses to retry the same entry.
        state = State.FAILED;
        // -1 means no duration or position is known.
        sendUpdate(-1, -1, false);
    }

    private void stopPlayback() {
        // These values are read before release, because release clears player.
        boolean wasPlaying = state == State.PLAYING || state == State.PREPARING;
        // The player is asked for duration and position only while PLAYING; while preparing, -1 is
        // sent instead.
        int duration = state == State.PLAYING ? player.getDuration() : -1;
        int position = state == State.PLAYING ? player.getCurrentPosition() : -1;
        release();
        current = null;
        state = null;
        // Nothing is broadcast after completion or failure, since those already sent their final
        // UPDATE.
        if (wasPlaying) {
            sendUpdate(duration, position, false);
        }
    }

    private void release() {
        handler.removeCallbacks(updateRunnable);
        if (player != null) {
            MediaPlayer mp = player;
            // Cleared before stop and release, so any listener that fires meanwhile sees mp !=
            // player and returns.
            player = null;
            try {
                mp.stop();
            } catch (IllegalStateException ignored) {
                // not prepared yet
            }
            mp.release();
        }
    }

    private void sendUpdate(int duration, int position, boolean isPlaying) {
        Intent intent = new Intent(ACTION_UPDATE);
        intent.putExtra(EXTRA_DURATION, duration);
        intent.putExtra(EXTRA_POSITION, position);
        intent.putExtra(EXTRA_IS_PLAYING, isPlaying);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Restricts delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
