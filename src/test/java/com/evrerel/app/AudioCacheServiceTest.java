/*
 * Runs the download cache end to end under Robolectric: each test starts or binds
 * AudioCacheService, then calls await, which calls dispatch to run every service start the app has
 * asked for through a ServiceController, and idles the main looper so local broadcasts arrive. A
 * receiver records the cache and helper broadcasts in order, and count, last and startedCount read
 * that record and the list of started intents. The controllers in running are shared state: bind
 * and dispatch reuse one per service class, and restart and tearDown destroy them. tearDown also
 * clears the registered cache maps, so no test sees another's records.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.evrerel.app.CacheItem.CacheState;
import com.evrerel.stubs.StationServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The download cache's jobs, run as the screens start them: AudioCacheService started with its
 * DOWNLOAD and DELETE actions or bound, and the services it starts run as Android would (the
 * station stand-in serves the files).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /** The station on a port of its own, so test runs in other processes cannot end it. */
    private static StationServer station;
    /**
     * Set once in startStation from the port the station reports, so every URL follows whichever
     * port it got.
     */
    private static String STATION, NEWS, JAZZ;
    private static final String ACTION = "com.evrerel.app.AudioCache.action.";
    private static final String CACHE = "com.evrerel.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.evrerel.app.extra.";
    /**
     * Cache file names, used both as names for files in the app's file storage and as keys for
     * registerCache; tearDown and restart clear all three.
     */
    private static final String SHARED = "audio_cache.dat", OWN = "Audio594811_cache.dat",
        OTHER = "Audio594823_cache.dat";

    private Application app;
    /**
     * One controller per service class name; dispatch reuses an entry that bind made, so start
     * commands reach the same instance a test holds.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Intents the services under test were started with, and those for other services. */
    private final List<Intent> started = new ArrayList<>(), others = new ArrayList<>();
    /**
     * Every broadcast the first receiver saw, in arrival order; count, last and the time-out
     * message read it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** The download notification as it was when the downloader reported DOWNLOADED. */
    private Notification atDownloaded;

    /**
     * Runs once for the class, so every test shares one station and its port.
     */
    @BeforeClass
    public static void startStation() {
        station = StationServer.start(0);
        STATION = "http://127.0.0.1:" + station.getPort();
        NEWS = STATION + "/audio/morning-news.wav";
        JAZZ = STATION + "/audio/jazz-hour.wav";
    }

    @AfterClass
    public static void stopStation() {
        station.stop();
    }

    @Before
    public void setUp() {
        // Marking external storage mounted comes before any service runs; it is set again for each
        // test.
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter("com.evrerel.app.AudioCacheSaver.broadcast.SAVED");
        // Failures of the helpers too, so that a time-out shows them.
        for (String other : new String[] {"FileDownloader.broadcast.ERROR",
            "FileDownloader.broadcast.CANCELLED", "AudioCacheUpdater.broadcast.ERROR"})
            filter.addAction("com.evrerel.app." + other);
        // The cache's own results, all recorded in one list so tests can count them by action.
        for (String what : new String[] {"SAVED", "LOADED", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR"})
            filter.addAction(CACHE + what);
        listen(filter, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        });
        // Registered before the service's own receiver, so it runs before the service ends the
        // notification.
        listen(new IntentFilter("com.evrerel.app.FileDownloader.broadcast.DOWNLOADED"),
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    atDownloaded = notification();
                }
            });
    }

    @After
    public void tearDown() {
        // Destroying every controller ends the services, including those dispatch created, before
        // the next test.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        for (BroadcastReceiver receiver : receivers)
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Registering null drops each map, so the next test starts from what is on disk, as a new
        // process would.
        for (String name : new String[] {SHARED, OWN, OTHER})
            AudioCacheService.registerCache(name, null);
    }

    @Test
    public void downloadShowsProgressThenAnswersAlreadyInCache() {
        // The start is only queued here; the await below dispatches it to the service.
        app.startService(downloadIntent(NEWS));
        await(() -> count(CACHE + "DOWNLOADED") == 1);
        AudioCacheService service = service();
        File file = new File(service.getFilePath(NEWS));
        assertEquals(file.getPath(), last(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // A length above 16000 bytes shows real audio arrived, not an empty or error body.
        assertTrue(file.length() > 16000);
        assertEquals(CacheState.DOWNLOADED, service.getCacheItem(NEWS).state);
        assertTrue(service.isDownloaded(NEWS));
        assertNotNull(atDownloaded);
        assertTrue((atDownloaded.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        Bundle extras = atDownloaded.extras;
        assertEquals("Downloading", extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(file.getName(), extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification was read while the download was ending, so progress and maximum both
        // equal the full file length.
        assertEquals(file.length(), extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(file.length(), extras.getInt(Notification.EXTRA_PROGRESS));
        // Null here shows that the service removed the notification after the DOWNLOADED
        // broadcast.
        assertNull(notification());

        app.startService(downloadIntent(NEWS));
        await(() -> count(CACHE + "ALREADY_IN_CACHE") == 1);
        assertEquals(CacheState.READY, service.getCacheItem(NEWS).state);
        // Still one downloader start across both requests: the second request is answered from the
        // cache.
        assertEquals(1, startedCount(FileDownloader.class));
        // Nothing downloads, so no "downloading" notification is left up.
        assertNull(notification());
    }

    @Test
    public void htmlAnswerAndMissingFileEndInError() {
        AudioCacheService service = bind();
        // Each case pairs a URL with text the error must contain: an HTML page must name its
        // content type, and a missing file must report 404.
        String[][] cases = {{STATION + "/7.html", "text/html"}, {STATION + "/audio/none.wav", "404"}};
        for (String[] c : cases) {
            assertTrue(service.downloadFile(c[0]));
            await(() -> service.getCacheItem(c[0]).state == CacheState.ERROR);
            // The service passes the downloader's message on (in FILE, where it puts it now).
            Intent error = last(CACHE + "ERROR");
            // Concatenating the two extras lets either one carry the text; a missing extra becomes
            // the text null instead of throwing.
            assertTrue((error.getStringExtra(EXTRA + "FILE") +
                error.getStringExtra(EXTRA + "ERROR_MESSAGE")).contains(c[1]));
            assertFalse(new File(service.getFilePath(c[0])).exists());
            assertFalse(service.isDownloaded(c[0]));
        }
        assertNull(notification());
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = bind();
        String live = STATION + "/live";
        service.downloadFile(live);
        File file = new File(service.getFilePath(live));
        // Waiting for bytes on disk ensures the download is really under way before it is
        // cancelled.
        await(() -> service.getCacheItem(live).state == CacheState.DOWNLOADING && file.length() > 0);
        service.cancelDownload(live);
        await(() -> service.getCacheItem(live).state == CacheState.CANCELLED);
        assertFalse(file.exists());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesTheCachedCopy() {
        app.startService(downloadIntent(NEWS));
        await(() -> count(CACHE + "DOWNLOADED") == 1);
        File file = new File(service().getFilePath(NEWS));
        assertTrue(file.exists());
        app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", NEWS));
        await(() -> count(CACHE + "DELETED") == 1);
        assertFalse(file.exists());
        assertEquals(file.getPath(), last(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        // After a delete the record stays in the map, back in READY, but no longer counts as
        // downloaded.
        assertEquals(CacheState.READY, service().getCacheItem(NEWS).state);
        assertFalse(service().isDownloaded(NEWS));
    }

    @Test
    public void downloadThenPlaySendsTheAutoplayIntent() {
        // Aims at AudioService, which dispatch never runs but collects in others, so the test sees
        // exactly what the autoplay step sends.
        Intent play = new Intent("com.evrerel.app.audio.action.PLAY")
            .setClassName(app, "com.evrerel.app.AudioService").putExtra(EXTRA + "TRACK_INDEX", 2);
        app.startService(downloadIntent(NEWS).putExtra(EXTRA + "AUTOPLAY", true)
            .putExtra(EXTRA + "AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0)));
        // The first intent in others is the autoplay intent, sent once the download has finished.
        await(() -> !others.isEmpty());
        assertEquals("com.evrerel.app.audio.action.PLAY", others.get(0).getAction());
        assertEquals(2, others.get(0).getIntExtra(EXTRA + "TRACK_INDEX", -1));
        assertTrue(new File(service().getFilePath(NEWS)).exists());
    }

    @Test
    public void recordsSurviveARestartAndTheScreenFileIsMergedOnce() {
        // A screen's own cache file, saved when its download ended.
        AudioCacheService service = bind();
        service.switchToFile(OWN);
        service.downloadFile(NEWS);
        // Waits for the save of OWN before restart; otherwise the second service could read an
        // older file.
        await(() -> count(CACHE + "SAVED") == 1);
        restart();

        // The screen connects: the shared file (not there yet), then its own file merged in.
        AudioCacheService second = bind();
        second.switchToFile(SHARED);
        second.loadAndMerge(OWN);
        // The merge ends with the screen's own file deleted, so both conditions mark it as done.
        await(() -> count(CACHE + "LOADED") == 1 && !app.getFileStreamPath(OWN).exists());
        assertTrue(second.isDownloaded(NEWS));
        second.downloadFile(JAZZ);
        await(() -> count(CACHE + "SAVED") == 2);
        // The JAZZ download is saved to the shared file, not to OWN, because OWN was merged and
        // removed.
        assertEquals(SHARED, last(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
        restart();

        AudioCacheService third = bind();
        third.switchToFile(SHARED);
        third.loadAndMerge(OWN);
        await(() -> count(CACHE + "LOADED") == 2);
        assertTrue(third.isDownloaded(NEWS));
        assertTrue(third.isDownloaded(JAZZ));
        String path = third.getFilePath(NEWS);
        assertTrue(new File(path).exists());
        // The screens look a record's file up by its file name.
        assertEquals(path, third.getFilePath(third.getCacheItem(NEWS).fileName));
        // The merged file is not asked for again.
        assertEquals(2, startedCount(AudioCacheLoader.class, OWN));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInIt() throws Exception {
        AudioCacheService service = bind();
        service.switchToFile(OTHER);
        service.downloadFile(NEWS);
        // The screen switches to the shared file before the download ends.
        service.switchToFile(SHARED);
        await(() -> count(CACHE + "DOWNLOADED") == 1);
        // The record goes into the map that was current when the download began, so the shared map
        // has none.
        assertFalse(service.hasItem(NEWS));
        assertTrue(AudioCacheService.getCache(OTHER).isDownloaded(NEWS));
        // Reading OTHER back from disk shows that the record was also saved there, not just kept
        // in memory.
        assertTrue(AudioCacheLoader.read(app.getFileStreamPath(OTHER)).isDownloaded(NEWS));
        assertNull(notification());
    }

    @Test
    public void theMapDropsItsLeastRecentlyUsedRecordWithItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map holding two records; the callback logs each dropped key together with its success
        // flag, so the dropped file b gives btrue.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        for (String key : new String[] {"a", "b", "c"}) {
            String path = map.createFilePath("http://host/" + key + ".wav");
            new File(path).getParentFile().mkdirs();
            assertTrue(new File(path).createNewFile());
            map.setFilePath(key, path);
            // Reading a after b is stored makes a the more recently used, so storing c evicts b,
            // not a.
            if (key.equals("b"))
                map.getItem("a");
        }
        assertEquals(List.of("btrue"), deleted);
        assertTrue(map.hasItem("a"));
        assertFalse(map.hasItem("b"));
    }

    /**
     * AUTOPLAY is set to false explicitly; the autoplay test overrides it.
     */
    private Intent downloadIntent(String uri) {
        return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", false);
    }

    /** The service bound as a screen binds it. */
    private AudioCacheService bind() {
        // create without a start command, as binding does; the entry in running lets later start
        // commands reach this instance.
        ServiceController<AudioCacheService> controller =
            Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class.getName(), controller);
        ServiceBinder<?> binder = (ServiceBinder<?>)controller.get().onBind(
            new Intent(app, AudioCacheService.class));
        // The binder holds only a reference to the service, which is read here.
        return (AudioCacheService)binder.serviceRef.get();
    }

    private AudioCacheService service() {
        return (AudioCacheService)running.get(AudioCacheService.class.getName()).get();
    }

    /** Stops the service, lets its last save end, and forgets the maps as a new process would. */
    private void restart() {
        // Removing the entry means the next bind or dispatch builds a fresh service.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Each saver start ends in one SAVED broadcast, so equal counts mean every save, including
        // the one from destroy, has finished.
        await(() -> count("com.evrerel.app.AudioCacheSaver.broadcast.SAVED") ==
            startedCount(AudioCacheSaver.class));
        for (String name : new String[] {SHARED, OWN, OTHER})
            AudioCacheService.registerCache(name, null);
    }

    private Notification notification() {
        return shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(R.id.audio_download_notification);
    }

    private void listen(IntentFilter filter, BroadcastReceiver receiver) {
        // An intent matches only if the filter lists each of its categories, so adding DEFAULT
        // also admits intents sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    /** Runs the services started since the last call, as Android would. */
    @SuppressWarnings("unchecked")
    private void dispatch() {
        Intent intent;
        // Drains the queue, so starts made by services run inside this loop are handled in the
        // same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // The player is never run here: its intents are only recorded for the tests.
            if (name.equals("com.evrerel.app.AudioService")) {
                others.add(intent);
                continue;
            }
            started.add(intent);
            ServiceController<? extends Service> controller = running.get(name);
            try {
                if (controller == null) {
                    controller = Robolectric.buildService(
                        (Class<? extends Service>)Class.forName(name), intent).create();
                    running.put(name, controller);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // startId grows with each start, so every command gets its own id.
            controller.get().onStartCommand(intent, 0, started.size());
        }
    }

    /** Runs the services and the main looper until the condition holds (at most about 20 s). */
    private void await(BooleanSupplier condition) {
        // 1000 rounds of 20 ms real sleep give the roughly 20 s limit; each round also advances
        // the looper's clock by 20 ms.
        for (int i = 0; i < 1000; ++i) {
            dispatch();
            shadowMainLooper().idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts)
            seen.add(intent.getAction().substring(16) + " " + intent.getExtras());
        fail("timed out; broadcasts: " + seen);
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts)
            if (action.equals(intent.getAction()))
                n++;
        return n;
    }

    /**
     * Searches from the end, so the newest matching broadcast wins.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; --i)
            if (action.equals(broadcasts.get(i).getAction()))
                return broadcasts.get(i);
        throw new AssertionError("no " + action);
    }

    /**
     * With no file name it counts every start of the class; with one, only starts whose FILENAME
     * extra equals it.
     */
    private int startedCount(Class<?> service, String... filename) {
        int n = 0;
        for (Intent intent : started)
            if (intent.getComponent().getClassName().equals(service.getName()) &&
                (filename.length == 0 ||
                    filename[0].equals(intent.getStringExtra(EXTRA + "FILENAME"))))
                n++;
        return n;
    }
}
