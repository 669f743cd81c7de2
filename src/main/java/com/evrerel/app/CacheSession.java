package com.evrerel.app;

/**
 * What a screen holds of the download cache while it works with it (AudioCacheService implements
 * it), and the listener through which the cache reports each item's state changes.
 */
public interface CacheSession {

    /**
     * Told of every state set on a cache item, keyed by the item's url.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState state);
    }
}
