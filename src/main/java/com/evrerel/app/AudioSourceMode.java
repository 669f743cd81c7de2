package com.evrerel.app;

/**
 * The kind of a playlist item, read from the type strings of a screen's
 * {@code _track_types} array: "asset", "file", "stream" or "playlist".
 */
public enum AudioSourceMode {
    /** A file bundled under assets/&lt;playlist folder&gt;/. */
    ASSET,
    /** A downloadable file on a server. */
    FILE,
    /** A live stream. */
    STREAM,
    /** A playlist file on a server (.m3u) that expansion reads into FILE tracks. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The mode of a type string of the track arrays, e.g. "stream" is STREAM. */
    static AudioSourceMode fromType(String type) {
        return valueOf(type.trim().toUpperCase(java.util.Locale.US));
    }
}
