package ru.prirelix.ui.profile;

import ru.prirelix.api.domain.Record;

/**
 * Playback of a record and its state, asked by the profile's record rows.
 */
public interface IMediaPlayer {
    public void play(Record record);

    public boolean isPlaying(Record record);

    public boolean isPreparing(Record record);
}
