/*
 * Runs a background service that holds one in-memory audio cache map as the current cache,
 * downloads audio into it through FileDownloader, and saves and loads cache files through
 * AudioCacheSaver and AudioCacheLoader. Requests come in as service intents or as direct calls on
 * the bound service. Results come back as local broadcasts to four inner receivers, which update
 * the current map and the bookkeeping fields, then send the service's own AudioCache.broadcast
 * events. A static registry maps cache filenames to AudioCacheMap instances, so a map stays
 * reachable by name after this service lets go of it. A download counter keeps the service in the
 * foreground while downloads run; when the count returns to zero, the service saves the cache if
 * it changed and leaves the foreground. onCreate must run first, because it creates the broadcast
 * manager, the notification channel, the default map and the receivers that everything else relies
 * on.
 */
package com.evrerel.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, driven by onStartCommand actions, and as a bound CacheSession
 * whose public methods act on whichever map is current at call time.
 */
public class AudioCacheService
    extends Service
    implements CacheSession {

    /**
     * Static, so it outlives any one service instance in the process. It is created lazily by
     * registerCache, and it is keyed by cache filename so that other code can find a map by name.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache and getCache
     * filter out null and empty input before touching it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The map that downloads, status updates and item queries act on. It is replaced by
     * switchCache and by the merge path of the loader receiver, and it is null only after
     * onDestroy.
     */
    private AudioCacheMap currentCache;
    /**
     * Each receiver field is null while unregistered. onCreate and onDestroy check for null, so
     * each receiver is registered at most once and unregistered only if it was registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose downloads are in flight for this service, added by download() and by DOWNLOADING
     * broadcasts. The field goes back to null instead of staying empty, so isPendingDownload
     * treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Created once by getNotificationBuilder and reused, so every progress update edits the same
     * builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of foreground download starts. showForegroundNotification raises it, and only
     * terminal results for own or pending downloads lower it. It is clamped at zero, and reaching
     * zero is what triggers saveCurrentIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * currentFilename names the file that currentCache belongs to, and stays empty until a file is
     * chosen. saveFilename and loadFilename name the save and load in flight; they are null until
     * onCreate sets them to empty and empty when idle, and they block a second identical job.
     * queuedFilename is a load that waits for the running save to end.
     */
    private String currentFilename = "", saveFilename, loadFilename,
        queuedFilename = "";
    /**
     * The cache counts as changed since the last save while lastChangeTime is later than
     * lastSavedTime (see hasChangesSinceSave).
     */
    private long lastSavedTime, lastChangeTime;
    /**
     * Local broadcasts stay inside the app process. Every broadcast helper and receiver
     * registration needs this field, so it is set first in onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Attached to every map this service makes current. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast that carries a readable message with the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.
                    unable_to_delete_file, path));
        }
    };
    /**
     * Attached to every current map. Each status change sets lastChangeTime, so the next
     * save-if-changed writes the cache. It then broadcasts STATUS_CHANGE with the enum name and
     * the URI, and forwards the change to the outside listener, if one is set.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evrerel.app.AudioCache.broadcast." +
                "STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evrerel.app.extra.STATUS",
                state.name());
            intent.putExtra("com.evrerel.app.extra.FILE",
                fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(fromUri, state);
        }
    };
    /**
     * Outside listener that receives each status change after the local broadcast has been sent;
     * when it is null, changes are only broadcast.
     */
    private CacheSession.StatusListener statusListener;

    /**
     * Size argument given to every AudioCacheMap this service creates, both in onCreate and in
     * switchCache.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles AudioCacheSaver results. Each outcome counts only when its FILENAME equals
     * saveFilename, so results of older saves are ignored. Every accepted outcome clears
     * saveFilename, which lets the next save for that name start. Then it starts any load that was
     * queued behind the save, so a load never runs while a save it waited on is still in flight.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrerel.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                // Example: while "a" is being saved, a SAVED for "b" is ignored, and saveFilename
                // stays "a".
                if (filename != null && filename.equals(saveFilename)) {
                    // Only SAVED moves lastSavedTime forward. After CANCELLED or ERROR,
                    // hasChangesSinceSave stays true, so the next saveCurrentIfChanged tries the
                    // save again.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    saveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evrerel.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastCancelled(filename);
                    saveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.evrerel.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                if (filename != null && filename.equals(saveFilename)) {
                    broadcastError();
                    saveFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tells listeners which file the current cache was written to.
     */
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles AudioCacheLoader results in two modes, chosen by the MERGE_AND_DELETE extra. In a
     * plain load, the loaded map becomes current, but only if its file is still the current file.
     * In merge mode, the entries of another file's map and the current entries are combined into
     * one map, which becomes current and is registered under the current name. The other file is
     * then deleted and marked as not found, so it is merged only once.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean mergeAndDelete;
            String action = intent.getAction();
            if ("com.evrerel.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra("com.evrerel" +
                        ".app.extra.MERGE_AND_DELETE", false);
                    // Merge mode, started by loadAndMerge. It requires a name other than
                    // currentFilename and a map registered under that name; otherwise nothing
                    // changes and no LOADED is sent.
                    if (mergeAndDelete) {
                        boolean success = false;
                        if (filename != null && filename.length() > 0) {
                            if (!filename.equals(currentFilename)) {
                                // The map comes from the shared registry, found by the loaded
                                // file's name.
                                AudioCacheMap map = getCache(filename);
                                if (map != null) {
                                    if (map != null) {
                                        map.deleteCallback = deleteListener;
                                        map.statusListener = cacheStatusListener;
                                        // The current entries are merged into the other file's
                                        // map. That map then becomes current and is registered
                                        // under currentFilename, so the combined data is saved
                                        // under the current name from now on.
                                        if (map != currentCache &&
                                            currentCache != null)
                                            map.mergeFrom(currentCache);
                                        currentCache = map;
                                        registerCache(currentFilename, currentCache);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory. The file is deleted in the background, and
                                    // the delete result is ignored.
                                    File file = getFileStreamPath(filename);
                                    String abspath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        FileDeleter deleter = new FileDeleter(
                                            new FileDeleter.DeleteCallback() {
                                                @Override
                                                public void onFinished(boolean success) {
                                                }
                                            });
                                        deleter.execute(abspath);
                                    }
                                    // A recorded not-found mark makes loadAndMerge skip this name
                                    // from now on, and removing the registry entry lets the
                                    // now-merged map be reached only through the current name.
                                    markNotFound(AudioCacheService.this, filename);
                                    AudioCacheService.unregisterCache(filename);
                                    success = true;
                                }
                            }
                        }
                        if (success) {
                            // Marks the cache as changed, so the next saveCurrentIfChanged writes
                            // the merged result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is taken only if the file is still current; a result for a
                        // file the service has since switched away from is dropped. switchCache
                        // with merging on adopts the registry's map for that name, and if it is a
                        // different object from currentCache, it first merges the current entries,
                        // such as downloads made while the load was in flight.
                        if (filename.equals(currentFilename)) {
                            switchCache(filename, true);
                            if (filename.equals(queuedFilename))
                                queuedFilename = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Clearing loadFilename allows the same file to be loaded again later.
                            loadFilename = "";
                        }
                    }
                }
            } else if ("com.evrerel.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                // A cancellation is matched against the load in flight, and listeners get a
                // CANCELLED broadcast with the filename.
                if (filename != null && filename.equals(loadFilename)) {
                    broadcastCancelled(filename);
                    loadFilename = "";
                }
            } else if ("com.evrerel.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.evrerel" +
                    ".app.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is only recorded, so later merges skip it, and no
                // error is broadcast. A plain load of the in-flight file reports an error and
                // frees loadFilename.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            } else if ("com.evrerel.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.evrerel" +
                    ".app.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.evrerel" +
                    ".app.extra.MERGE_AND_DELETE", false);
                // In merge mode, a loader error is ignored and the file is not marked as not
                // found, so a later loadAndMerge for that name tries again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadFilename)) {
                        broadcastError();
                        loadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when there is no key or
     * text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the affected key in FILE and carries readable text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.ERROR_MESSAGE",
            message);
        intent.putExtra("com.evrerel.app.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The DOWNLOADED, ALREADY_IN_CACHE, DELETED and DOWNLOADING broadcasts all carry the source
     * URI and the local file path under the same two extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrerel.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrerel.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrerel.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results of AudioCacheUpdater jobs, which record downloads that belong to a cache
     * file other than the current one. SAVED fires the autoplay target if asked and always
     * broadcasts DOWNLOADED. CANCELLED and ERROR only close the download's bookkeeping here, and
     * only if the key is still pending, so a download is never counted down twice.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evrerel.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.evrerel.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                        "com.evrerel.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                        "com.evrerel.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pending = intent.
                            getParcelableExtra("com.evrerel.app.extra.AUTOPLAY_INTENT");
                        if (pending != null) {
                            try {
                                // A cancelled PendingIntent only means nothing plays; the result
                                // is still recorded and broadcast.
                                pending.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The counter is lowered only for keys this service still tracks, and removing
                    // the key first keeps a later result for the same key from lowering it again.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // Reaching zero means no tracked download is left: the changed cache is
                        // saved, and the foreground notification is dropped. The true argument
                        // removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.evrerel.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.evrerel.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.evrerel.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evrerel.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts as own when its AUDIO_CACHE_FILENAME
     * equals currentFilename. It is still applied when the current map already has an item for the
     * URI, even if the download was started for another file. These handlers rely on currentCache
     * being non-null: onCreate sets it before registering the receivers, and onDestroy unregisters
     * them before clearing it.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.evrerel" +
                ".app.extra.AUDIO_CACHE_FILENAME");
            boolean isOwnBroadcast = false;
            if (audioCacheFilename != null && audioCacheFilename.equals(currentFilename))
                isOwnBroadcast = true;

            if ("com.evrerel.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.evrerel.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOwnBroadcast || currentCache.hasItem(fromUri)) {
                        String path = intent.getStringExtra(
                            "com.evrerel.app.extra.TO_PATH");
                        currentCache.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                        // The URI is tracked as pending, but activeDownloads is left alone; only
                        // download() raises it, together with the foreground notification.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.evrerel.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.evrerel.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // When a download finishes, the item is marked as downloaded, autoplay runs if
                    // asked, and the download bookkeeping is closed. A download that belongs to
                    // another file is then handed to AudioCacheUpdater, so that file's saved cache
                    // records it too. Both steps can run for one broadcast.
                    boolean isMine = isOwnBroadcast || currentCache.hasItem(fromUri);
                    if (isMine) {
                        String path = intent.getStringExtra(
                            "com.evrerel.app.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                            "com.evrerel.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.
                                getParcelableExtra("com.evrerel.app.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // This is decided before the URI is removed from pendingDownloads, since
                        // isPendingDownload would return false after the removal.
                        boolean decrementActiveDownloads = false;
                        if (isOwnBroadcast || isPendingDownload(fromUri))
                            decrementActiveDownloads = true;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Example: a download started while "b" was current finishes after a switch to
                    // "a". If the map for "a" has the URI, it is updated above. Either way, the
                    // updater is started with filename "b", the key and the path.
                    if (!isOwnBroadcast) {
                        String path = intent.getStringExtra(
                            "com.evrerel.app.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() && path != null &&
                            !path.isEmpty()) {
                            // the download belongs to another cache file: record it there
                            Intent updaterIntent = new Intent(
                                "com.evrerel.app.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            // Every downloader extra is copied first, including the autoplay ones,
                            // and then the updater's own filename, key and path extras are set
                            // explicitly.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.evrerel.app.extra.AUDIO_CACHE_FILENAME",
                                audioCacheFilename);
                            updaterIntent.putExtra("com.evrerel.app.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.evrerel.app.extra.PATH", path);
                            // Since Android 8, a background app must start services this way, and
                            // the started service then has to call startForeground itself.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Progress is applied only to own or known URIs. It updates the shared notification
            // with the file name and a determinate progress bar.
            if ("com.evrerel.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.evrerel.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isOwnBroadcast || currentCache.hasItem(fromUri)) {
                        long progress = intent.
                            getLongExtra(
                                "com.evrerel.app.extra.PROGRESS_BYTES", 0);
                        long total = intent.
                            getLongExtra(
                                "com.evrerel.app.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(
                            "com.evrerel.app.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // A forward slash is searched first, then a backslash, and the text
                            // after the match is kept. Example: "/data/x/song.mp3" gives
                            // "song.mp3", "c:\x\b.mp3" gives "b.mp3", and a path with neither
                            // separator is used whole.
                            int i = path.lastIndexOf('/');
                            if (i < 0)
                                i = path.lastIndexOf('\\');
                            if (i < 0)
                                filename = path;
                            else
                                filename = path.substring(i + 1);
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // This uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification,
                            notification);
                    }
                }
            }
            // A cancelled download is marked CANCELLED, and the counter is lowered only if the
            // download is own or still pending.
            if ("com.evrerel.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.evrerel.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isMine = isOwnBroadcast || currentCache.hasItem(fromUri);
                    if (isMine) {
                        currentCache.setStatus(fromUri,
                            CacheItem.CacheState.CANCELLED);
                        if (isOwnBroadcast || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download is marked ERROR. The downloader's message, if present, is sent in
            // the FILE extra of an ERROR broadcast; otherwise the generic empty error is sent.
            if ("com.evrerel.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.evrerel.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean isMine = isOwnBroadcast || currentCache.hasItem(fromUri);
                    if (isMine) {
                        currentCache.setStatus(fromUri,
                            CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra(
                            "com.evrerel.app.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.evrerel.app.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.evrerel.app.extra.FILE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();
                        if (isOwnBroadcast || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Makes sure the current map is registered under its own name, then saves it. switchToFile
     * calls this before it leaves a named file.
     */
    private void saveCurrent() {
        registerCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The channel id must match the channel created in onCreate, which Android 8 and later
     * require. Because the builder is shared, content text set by one caller stays until the next
     * caller changes it; download() resets it to empty for that reason.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * The save goes through startSaver, so it is skipped when a save for currentFilename is
     * already in flight.
     */
    private void saveCurrentIfChanged() {
        if (hasChangesSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Always writes currentCache, whatever the name. Example: SAVE_CACHE with FILENAME "b" while
     * "a" is current registers the current map under "b" and saves it as "b".
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * On a registry hit, the listeners are attached to that map, the current entries are merged in
     * if asked, and the map becomes current. On a miss, an empty map becomes current and is
     * registered, and a load is started; the loader receiver later calls this again with merging
     * on. currentFilename is set in both cases, so the loader receiver's name check accepts the
     * result.
     */
    private void switchCache(String filename, boolean mergeCurrent) {
        AudioCacheMap cache = getCache(filename);
        if (cache != null) {
            cache.deleteCallback = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (mergeCurrent && currentCache != null && cache != currentCache)
                cache.mergeFrom(currentCache);
            currentCache = cache;
        } else {
            currentCache = new AudioCacheMap(
                AudioCacheService.getDefaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(filename, currentCache);
            loadFile(filename);
        }
        currentFilename = filename;
    }

    /**
     * The set is created on first use; the ArraySet keeps duplicates out, so a URI added twice is
     * stored once.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.evrerel.app.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evrerel.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.evrerel.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder built around this service is handed out for every bind.
        return new ServiceBinder<>(this);
    }

    /**
     * Null-safe: when there is no set or no URI, the answer is false.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads
            .contains(fromUri);
    }

    /**
     * The order matters here. The broadcast manager comes first, since the listeners and receivers
     * use it. On Android 8 and later, the notification channel is created before any notification
     * is posted. The default map is created before the receivers that read it. The channel uses
     * low importance with no lights, vibration or badge, and is hidden on the lock screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        // A fresh map replaces both null and the shared EMPTY instance, so status changes are
        // never attached to that shared object.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),
                deleteListener);
        currentCache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.evrerel.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.evrerel.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.evrerel.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.evrerel.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.evrerel.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.evrerel.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Setting both job names to empty lets the equals checks in startSaver, loadFile
                // and the receivers start from a known "no job" state.
                saveFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.evrerel.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.evrerel.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.evrerel.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evrerel.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.evrerel.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.evrerel.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no result arrives while the service is shutting down. A
     * pending change is still saved: startSaver registers the map under its name, so the saver can
     * find it after currentCache is cleared here. The map's listeners are removed so that it no
     * longer calls into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saveFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each intent is dispatched by action. START and SET_ITEM only make sure the service is
     * running. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when FILENAME is missing or
     * empty. START_NOT_STICKY means the system does not recreate the service after killing it just
     * to resume these commands.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.evrerel.app.AudioCache.action.START")) {
        } else if (action.equals("com.evrerel.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.evrerel.app.extra.FILENAME");
            // Example: with no FILENAME and "a" current, "a" is saved. If both names are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.evrerel.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only if a status change or merge came
            // after the last successful save.
            if (onlyIfChanged) {
                if (hasChangesSinceSave())
                    saveFile(filename);
            } else {
                saveFile(filename);
            }
        } else if (action.equals("com.evrerel.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.evrerel.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null &&
                currentFilename.length() > 0)
                filename = currentFilename;
            loadFile(filename);
        } else if (action.equals("com.evrerel.app.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.evrerel.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                "com.evrerel.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.evrerel.app.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                "com.evrerel.app.extra.AUTOPLAY", false);
            PendingIntent pending = intent.
                getParcelableExtra("com.evrerel.app.extra.AUTOPLAY_INTENT");
            // The overwrite flag, autoplay flag and optional PendingIntent are passed straight
            // through; the pending intent is fired once the download completes.
            download(fromUri, overwrite, autoplay, pending);
        } else if (action.equals("com.evrerel.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                "com.evrerel.app.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    /**
     * A null cache removes the entry for that key, and a null or empty key is ignored, so the
     * registry never holds either.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cache != null)
                    cacheMaps.put(key, cache);
                else
                    cacheMaps.remove(key);
            }
        }
    }

    static void unregisterCache(String key) {
        if (key != null && key.length() > 0)
            if (cacheMaps != null)
                cacheMaps.remove(key);
    }

    /**
     * Returns null for a null or empty key, for a missing registry, or for an unknown name.
     */
    public static AudioCacheMap getCache(String key) {
        AudioCacheMap result = null;
        if (key != null && key.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(key);
        }
        return result;
    }

    /**
     * Stores a persistent flag named "notfound_" plus the filename in this service's private
     * preferences. apply() writes it in the background, and the flag survives restarts. No code in
     * this class sets it back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + filename, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Returns false for a null or empty filename or an unmarked file.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Empty names and null maps are ignored. A save for the name already being saved is dropped
     * until the saver receiver clears saveFilename. The map is registered under the name before
     * the saver starts, and saveFilename is set before the start, so an early result still
     * matches.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(saveFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
                saveFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A second load of the same name is dropped while one is in flight. This is the plain load
     * mode, without MERGE_AND_DELETE, so the loader receiver only adopts the result if the name is
     * still current.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
                loadFilename = filename;
                startService(intent);
                // если мы помещали в очередь и загружаем, очередь сбрасываем
                if (filename.equals(queuedFilename))
                    queuedFilename = "";
            }
        }
    }

    /**
     * The setters below write through to the current map and do nothing once onDestroy has cleared
     * it.
     */
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null)
            currentCache.setProgress(fromUri, progress);
    }

    public final void setItemProgressStatus(String fromUri, int progress,
        CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setProgressAndStatus(fromUri, progress, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (currentCache != null)
            currentCache.setStatus(fromUri, status);
    }

    public final void setItemFlag(String fromUri, boolean flag) {
        if (currentCache != null)
            currentCache.setDownloaded(fromUri, flag);
    }

    /**
     * Convenience form of download with no overwrite, no autoplay and no target to fire.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final String getCacheDirectory() {
        return currentCache != null ? currentCache.getDirectory() : "";
    }

    /**
     * The increment comes before startForeground, and each increment is matched by one decrement
     * when an own or pending download ends.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only QUEUED and DOWNLOADING items can be cancelled. The cancel request carries the current
     * filename, as download() does, and the CANCELLED broadcast that follows lowers the counter.
     */
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent(
                    "com.evrerel.app.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(
                    "com.evrerel.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.evrerel.app.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.evrerel.app.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true as soon as storage is available and the item is marked as downloaded, before
     * deletion ends. The outcome arrives later as a DELETED or ERROR broadcast. If the file is
     * already gone from disk, the item is only reset to not downloaded and READY, with no
     * broadcast. An empty stored path changes nothing but still returns true.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        boolean result = false;
        if (currentCache != null && fromUri != null && fromUri.length() > 0
            && StorageUtils.isStorageAvailable() && currentCache.isDownloaded(fromUri)) {
            result = true;
            final String path = currentCache.getFilePath(fromUri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleter deleter = new FileDeleter(
                        new FileDeleter.DeleteCallback() {
                            @Override
                            public void onFinished(boolean success) {
                                if (success) {
                                    currentCache.setDownloaded(fromUri, false);
                                    currentCache.setStatus(fromUri,
                                        CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.
                                        unable_to_delete_file, path));
                                }
                            }
                        });
                    deleter.execute(path);
                } else {
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
        }
        return result;
    }

    /**
     * Returns true when a download is already pending, when the file is already cached, or when a
     * new download was started. It returns false only for missing input, no current map or
     * unavailable storage. Example: an item marked as downloaded whose file was removed from disk
     * is queued again. With overwrite set, the existence check is skipped and a new download
     * always starts.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
        PendingIntent pending) {
        boolean result = false;
        if (isPendingDownload(fromUri)) {
            result = true;
        } else {
            if (currentCache != null && fromUri != null && fromUri.length() > 0) {
                // проверка на overwrite
                boolean exists = false;
                if (overwrite) {
                } else if (currentCache.isDownloaded(fromUri)) {
                    String p = currentCache.getFilePath(fromUri);
                    File file = new File(p);
                    exists = file.exists();
                    if (exists) {
                        // An item found on disk is set to READY and reported as ALREADY_IN_CACHE,
                        // with no new download.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, p);
                        result = true;
                    }
                }
                // если файла нет, ставим в загрузку
                if (!exists) {
                    if (StorageUtils.isStorageAvailable()) {
                        // Shown only for a download that starts: nothing else lowers activeDownloads.
                        Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                        showForegroundNotification(notification);
                        // The item shows QUEUED and gets its target path before the downloader
                        // starts, so status and path queries answer right away. The cache
                        // directory is created first, in case it does not exist yet.
                        currentCache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        File dir = new File(currentCache.getDirectory());
                        dir.mkdirs();
                        String path = currentCache.createFilePath(fromUri);
                        currentCache.setFilePath(fromUri, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.evrerel.app.extra.FROM_URI", fromUri);
                        intent.putExtra(
                            "com.evrerel.app.extra.TO_PATH",
                            currentCache.getFilePath(fromUri));
                        intent.putExtra("com.evrerel.app.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.evrerel.app.extra.AUTOPLAY", autoplay);
                        intent.putExtra("com.evrerel.app.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
                        intent.putExtra("com.evrerel.app.extra.TIMESTAMP",
                            System.currentTimeMillis());
                        if (pending != null)
                            intent.putExtra("com.evrerel.app.extra.AUTOPLAY_INTENT", pending);
                        intent.putExtra("com.evrerel.app.extra.OVERWRITE", false);
                        // Asks the downloader to treat text/html responses as unacceptable, along
                        // with accepting audio types only.
                        ArrayList<String> badMime = new ArrayList<>();
                        badMime.add("text/html");
                        intent.putStringArrayListExtra(
                            "com.evrerel.app.extra.UNACCEPTABLE_MIME_TYPES", badMime);
                        startService(intent);
                        // The URI is marked as pending after the start, so a second call for the
                        // same URI returns true without starting another job.
                        addPendingDownload(fromUri);
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The query methods below answer from the current map and fall back to an empty item, false or
     * empty text after onDestroy.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if (currentCache != null)
            return currentCache.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        if (currentCache != null)
            return currentCache.hasItem(fromUri);
        else
            return false;
    }

    public final boolean isDownloaded(String fromUri) {
        if (currentCache != null)
            return currentCache.isDownloaded(fromUri);
        else
            return false;
    }

    public final String getFilePath(String fromUri) {
        if (currentCache != null)
            return currentCache.getFilePath(fromUri);
        else
            return "";
    }

    public final String getItemPath(String fromUri) {
        if (currentCache != null)
            return currentCache.getItemPath(fromUri);
        else
            return "";
    }

    /**
     * Starts a background load in merge mode for another cache file, and the loader receiver does
     * the merge. The filename must not be null. Names marked as not found, and the current name,
     * are skipped, so a file that was already merged and deleted is not requested again.
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) &&
            !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evrerel.app.extra.FILENAME", filename);
            intent.putExtra("com.evrerel.app.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Three cases. If no file is current yet, the service switches with merging on, so entries
     * gathered before any file was chosen can join the target's map. If another file is current,
     * that file is saved under its own name first, then the switch happens without merging. If
     * currentCache is null, as after onDestroy, the service switches without merging. Switching to
     * the current name does nothing.
     */
    public final void switchToFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                boolean changed = !filename.equals(currentFilename);
                if (changed) {
                    if (currentFilename == null || currentFilename.length() <= 0) {
                        switchCache(filename, true);
                    } else {
                        saveCurrent();
                        switchCache(filename, false);
                    }
                }
            } else {
                switchCache(filename, false);
            }
        }
    }
}
