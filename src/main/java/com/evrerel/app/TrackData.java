package com.evrerel.app;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file or asset that the track info dialog shows: artist, album and year.
 * A tag the file does not carry is null.
 */
public class TrackData {
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set; null when the file carries none
     * of them.
     */
    static TrackData read(MediaMetadataRetriever retriever) {
        TrackData data = new TrackData();
        data.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        data.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        data.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (data.artist == null && data.album == null && data.year == null) {
            return null;
        }
        return data;
    }
}
