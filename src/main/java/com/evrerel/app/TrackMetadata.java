package com.evrerel.app;

/**
 * The statistics of a live stream's server, as its status page (7.html) gives them: whether the
 * stream is on air, its listener counts, its bitrate and the song now playing. The screens compare
 * a result with the shared empty instance by identity: the empty one means "nothing to show".
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    /** Non-zero while the stream is on air. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        this.songTitle = songTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing; empty when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
