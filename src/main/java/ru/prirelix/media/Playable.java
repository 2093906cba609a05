package ru.prirelix.media;

import java.io.Serializable;
import java.net.URI;

import ru.prirelix.enu.MediaType;

/**
 * One entry for PlaybackService: what to play (a file: or http: URI), for which robot, and as what
 * kind of media. Passed to the service as a Serializable extra.
 */
public class Playable implements Serializable {

    private final int robotId;
    private final URI uri;
    private final MediaType mediaType;

    private Playable(int robotId, URI uri, MediaType mediaType) {
        this.robotId = robotId;
        this.uri = uri;
        this.mediaType = mediaType;
    }

    public URI getUri() {
        return uri;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Two entries are the same when robot, URI and media type match, so a repeated request for the
     * playing entry can be recognised.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Playable)) return false;
        Playable other = (Playable) o;
        return robotId == other.robotId && mediaType == other.mediaType
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    @Override
    public int hashCode() {
        return 31 * (31 * robotId + (uri != null ? uri.hashCode() : 0)) + (mediaType != null ? mediaType.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Playable{robotId=" + robotId + ", uri=" + uri + ", mediaType=" + mediaType + '}';
    }

    public static class PlayableFactory {
        public static Playable genericPlayable(int robotId, URI uri, MediaType type) {
            return new Playable(robotId, uri, type);
        }
    }
}
