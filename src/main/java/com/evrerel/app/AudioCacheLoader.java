/*
 * Runs as an IntentService, so requests are handled one at a time on a worker thread. Every
 * request ends in a local broadcast, even when the file name is missing. The broadcast's action
 * ends in the result word, so receivers can register for a single outcome.
 */
package com.evrerel.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory into a cache map, registers the map under the
 * file name (AudioCacheService.registerCache) and answers LOADED, FILE_NOT_FOUND or ERROR, each
 * with the file name and the request's merge-and-delete flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.evrerel.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.evrerel.app.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for a null or empty name, and for a file that cannot be read or parsed,
        // since those exceptions are caught and dropped.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCache(filename, read(file));
                    result = "LOADED";
                } catch (IOException | JSONException e) {
                }
            }
        }
        Intent broadcast = new Intent("com.evrerel.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The flag is only echoed back, false when the request lacks it; this service does not act
        // on it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Reads a map written by AudioCacheSaver.write. */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            // Reads in 8 KB chunks until read returns -1, so the whole file is in memory before it
            // is parsed.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                bytes.write(buffer, 0, n);
        } finally {
            in.close();
        }
        // The map gets the service's default capacity, not a size stored in the file. While
        // fromJson adds records, any beyond that capacity are dropped, least recently used first,
        // and their downloaded files are deleted.
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")),
            AudioCacheService.getDefaultCacheSize());
    }
}
