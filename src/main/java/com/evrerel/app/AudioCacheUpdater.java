/*
 * Runs each request on the IntentService worker thread. onStartCommand puts the service in the
 * foreground before the request is queued. onHandleIntent then finds the map, marks the key
 * downloaded, writes the file and broadcasts the result. onDestroy drops the foreground
 * notification.
 */
package com.evrerel.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (the map registered
 * under that name, else the file itself), as a foreground service, and answers SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
        "com.evrerel.app.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA = "com.evrerel.app.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the service is already in the foreground when
        // the work starts.
        startForeground(R.id.audio_cache_update_notification,
            AudioCacheSaver.buildNotification(this, R.string.status_recording_download));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions end here and send no broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        // A missing or empty file name, key or path answers ERROR without touching any file.
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0 &&
            path != null && path.length() > 0) {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                // When getCache gives no map, the saved file is read, or an empty map of the
                // default size is used.
                if (map == null) {
                    File file = getFileStreamPath(filename);
                    map = file.exists() ? AudioCacheLoader.read(file) :
                        new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                map.setDownloaded(key, true);
                map.setFilePath(key, path);
                // Set last, so a status listener told DOWNLOADED already sees the flag and path.
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                // Synchronized with the saver's writes, so the two never write a file at once.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
            }
        }
        Intent broadcast = new Intent("com.evrerel.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, so receivers can tell which request this answers.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
