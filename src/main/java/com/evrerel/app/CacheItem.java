package com.evrerel.app;

/**
 * The cache's record of one item (a url): its state, whether its file is downloaded and kept
 * (pinned), and the name of that file in the cache directory.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean pinned;
    public String fileName = "";
    /** The full path of the file, "" while none is set; fileName is its last segment. */
    String path = "";
    /** The playback position kept for the item. */
    int progress;

    public static CacheItem empty() {
        return EMPTY;
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.pinned = pinned;
        item.fileName = fileName;
        item.path = path;
        item.progress = progress;
        return item;
    }

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED,
        PAUSED
    }
}
