package com.evrerel.app;

/**
 * The two cache switches the screens read. The app has no settings screen for them: as
 * Audio594865 spells out, the cache is enabled while the storage is available and queued items
 * are downloaded automatically while the network is.
 */
public class CachePreferences {

    public static boolean isCacheEnabled() {
        return StorageUtils.isStorageAvailable();
    }

    public static boolean isAutoDownload() {
        return DeviceState.isNetworkAvailable();
    }
}
