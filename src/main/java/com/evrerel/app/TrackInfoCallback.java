package com.evrerel.app;

/**
 * Receives the result of a FileInfoLoader or AssetInfoLoader, on the main thread: the file's
 * tags, or null when nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackData trackData);
}
