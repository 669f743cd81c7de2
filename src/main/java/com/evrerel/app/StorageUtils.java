package com.evrerel.app;

import android.os.Environment;

/**
 * Storage checks for the download cache, whose files go to the shared (external) storage.
 */
public class StorageUtils {

    /** True while the shared storage is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
