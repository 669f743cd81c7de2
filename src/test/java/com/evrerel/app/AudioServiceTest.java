/*
 * Drives AudioService as the screens do: setUp binds it with a START intent and player type 0, and
 * each test sends start commands through command, which idles the main looper afterwards so posted
 * work and local broadcasts land before any assertion. Every media source is a 2000 ms track
 * prepared at once, so advancing the looper clock past that ends a track. A receiver turns each
 * player broadcast into a string such as STATE_CHANGED:Playing, and takeEvents hands over and
 * clears them, so each check sees only the events since the last one. Tests cover playback
 * controls, repeat modes, playing from the cache, errors, and a play request that waits for its
 * playlist.
 */
package com.evrerel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The player service driven as the screens drive it: bound with START, told by start commands. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String NEWS = "http://127.0.0.1:8011/audio/morning-news.wav";
    private static final String JAZZ = "http://127.0.0.1:8011/audio/jazz-hour.wav";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Every source is a 2 s track, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" }) {
            filter.addAction("com.evrerel.app.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Drops the shared prefix so that events read as short names such as
                // TRACK_CHANGED.
                String name = intent.getAction().substring("com.evrerel.app.broadcast.".length());
                // Takes the first of these extras that is present: state, then position (as text),
                // then now-playing text, then error message.
                String value = intent.hasExtra("com.evrerel.app.extra.STATE") ? intent.getStringExtra("com.evrerel.app.extra.STATE")
                        : intent.hasExtra("com.evrerel.app.extra.SEEK_POSITION") ? "" + intent.getIntExtra("com.evrerel.app.extra.SEEK_POSITION", -1)
                        : intent.hasExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT") ? intent.getStringExtra("com.evrerel.app.extra.NOW_PLAYING_TEXT")
                        : intent.getStringExtra("com.evrerel.app.extra.ERROR_MESSAGE");
                // Events without any of those extras, such as TRACK_CHANGED, are recorded as the
                // name alone.
                events.add(value != null ? name + ":" + value : name);
            }
        }, filter);

        // Bound as the screens bind it in onStart.
        Intent bindIntent = new Intent("com.evrerel.app.audio.action.START", null, context, AudioService.class);
        bindIntent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bindIntent).create();
        // The service is reached through the binder's reference, as a bound screen reaches it.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(bindIntent);
        service = (AudioService) binder.serviceRef.get();
    }

    /**
     * Index 0 is a bundled asset, and indexes 1 and 2 are the NEWS and JAZZ URLs; the id names the
     * screen the notification reopens.
     */
    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "Audio594811/playlist_1").addTracks(
                new String[] { "intro.wav", NEWS, JAZZ },
                new String[] { "Intro", "Morning News", "Jazz Hour" },
                new String[] { "", "", "" },
                new String[] { "asset", "file", "file" }).build();
    }

    /** A screen's play: setPlaylist, start index 0, then the play action with TRACK_INDEX. */
    private void play(Playlist list, int index) {
        service.setPlaylist(list);
        // Reset before every play; the track to play comes from TRACK_INDEX.
        service.startIndex = 0;
        Intent intent = new Intent(service.getPlayAction(), null, context, service.getClass());
        intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", index);
        intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
        command(intent);
    }

    private void command(String action) {
        command(new Intent(action, null, context, service.getClass()));
    }

    private void command(Intent intent) {
        // Every command uses flags 0 and start id 1; the idle lets posted work and broadcasts run
        // before assertions.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> takeEvents() {
        // Copies before clearing, so the returned list keeps this batch while new events start a
        // new one.
        List<String> taken = new ArrayList<>(events);
        events.clear();
        return taken;
    }

    @Test
    public void playPauseResumeStop() {
        // The id is a class name here, because the notification's screen intent is checked against
        // it below.
        play(playlist("com.evrerel.app.Audio594811"), 0);

        // The bundled track plays from the playlist's asset folder.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Intro",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), takeEvents());
        assertTrue(service.isPlaying() && service.isPrepared());
        assertEquals("Intro", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        assertEquals("intro.wav", service.getCurrentItem().url);
        assertSame(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);

        // Its notification reopens the playlist's screen, telling it not to start playing.
        Notification shown = shadowOf(service).getLastForegroundNotification();
        // Robolectric keeps the intent wrapped in the notification's PendingIntent, so its target
        // and extras can be read.
        Intent screen = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("com.evrerel.app.Audio594811", screen.getComponent().getClassName());
        assertTrue(screen.getBooleanExtra("fromNotification", false));

        command(service.getPauseAction());
        assertTrue(service.isPaused());

        // Play on the paused track resumes it rather than starting it again.
        play(service.getPlaylist(), 0);
        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), takeEvents());

        command(service.getStopAction());
        assertEquals(List.of("STATE_CHANGED:Stopped"), takeEvents());
        assertTrue(service.isStopped());
        // After a stop both position and duration read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void previousNextAndSeek() {
        Playlist list = playlist("move.Screen");
        play(list, 1);

        // Moves from index 1 to 2; two previous steps below then go from 2 back to 0.
        command(service.getNextAction());
        assertEquals(2, list.getCurrentIndex());
        assertEquals(JAZZ, service.getCurrentItem().url);

        command(service.getPrevAction());
        command(service.getPrevAction());
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Clears the play and move events, so only the seek's broadcast is compared.
        takeEvents();
        service.seekTo(1500);
        // Local broadcasts are delivered through the main looper, so the position event appears
        // only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("POSITION_CHANGED:1500"), takeEvents());
        assertEquals(1500, service.getPosition());
    }

    @Test
    public void endedTrackMovesOnAsTheRepeatModeSays() {
        Playlist list = playlist("repeat.Screen");
        play(list, 2);

        // ONE_TRACK plays the same track again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        takeEvents();
        // 2100 ms passes the 2000 ms end of the track once, so it is replayed exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Jazz Hour",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), takeEvents());
        assertEquals(2, list.getCurrentIndex());

        // ALL_TRACKS goes from the last track to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The Jazz Hour track at index 2 ends again, and this time playback wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // OFF goes on to the next track, and stops after the last one.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertSame(Playlist.RepeatMode.OFF, list.repeatMode);
        // Starting at index 1 means the next end moves to index 2, and the one after that, on the
        // last track, stops.
        play(list, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(List.of("STATE_CHANGED:Stopped"), takeEvents());
    }

    @Test
    public void downloadedTrackPlaysFromTheCache() {
        // A cache map registered under the shared file name, with NEWS marked as downloaded at a
        // local path.
        AudioCacheMap cache = new AudioCacheMap(10, null);
        cache.setFilePath(NEWS, "/storage/audio_cache/news.wav");
        cache.setDownloaded(NEWS, true);
        AudioCacheService.registerCache("audio_cache.dat", cache);
        // The NEWS URL fails if the player is given it, so playing shows that the cached path was
        // used instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS), new IOException("offline"));
        try {
            play(playlist("cache.Screen"), 1);
            assertTrue(service.isPlaying());
        } finally {
            // Removing the registered map keeps it away from the other tests.
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }

    @Test
    public void errorsAreReported() {
        // A data source that cannot be set: stopped first, so the screen keeps the message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(NEWS), new IOException("unreachable"));
        // The failing data source yields Preparing then Stopped, with the error sent after the
        // stop.
        play(playlist("error.Screen"), 1);
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Morning News",
                "STATE_CHANGED:Preparing", "STATE_CHANGED:Stopped",
                "ERROR:Unable to play Morning News"), takeEvents());

        // An error while playing.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(2000, 0);
        // The error fires 500 ms into the track, so idling 600 ms below passes it.
        failing.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(JAZZ), failing);
        play(service.getPlaylist(), 2);
        // Drops the events from starting the track, so only the error's events are checked.
        takeEvents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(List.of("STATE_CHANGED:Stopped", "ERROR:Unable to play Jazz Hour"), takeEvents());
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylist() throws IOException {
        // A different playlist plays first, so waiting can be seen as NEWS carrying on.
        play(playlist("other.Screen"), 1);
        Playlist saved = playlist("download.Screen");
        // The saved playlist is written where the load intent below tells the manager to read it.
        new Playlist.PlaylistFile(saved).write(context, "Audio594811_playlist.json");

        // The PLAY intent of the download-and-play row action, as a finished download sends it.
        Intent load = Audio594811_PlaylistManager.createLoadIntent(context, "Audio594811_playlist.json");
        Intent intent = new Intent("com.evrerel.app.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.evrerel.app.extra.TRACK_INDEX", 2);
        intent.putExtra("com.evrerel.app.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", saved.id);
        intent.putExtra("com.evrerel.app.extra.PLAYLIST_MANAGER_PREFIX", Audio594811_PlaylistManager.getKeyPrefix());
        intent.putExtra("com.evrerel.app.extra.TITLE", "Jazz Hour");
        // Wrapped as a service PendingIntent, so the player starts the manager's load itself when
        // it needs the playlist.
        intent.putExtra("com.evrerel.app.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, 0));
        command(intent);

        // It asks the manager for the playlist and goes on playing meanwhile.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        assertEquals(NEWS, service.getCurrentItem().url);

        // Another playlist does not serve it; the one the manager loads does.
        AudioService.onPlaylistLoaded(playlist("third.Screen"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWS, service.getCurrentItem().url);
        // Running the manager on the sent intent loads the saved playlist, and the waiting request
        // then plays its track 2, JAZZ.
        Robolectric.buildIntentService(Audio594811_PlaylistManager.class, sent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(JAZZ, service.getCurrentItem().url);
        assertTrue(service.isPlaying());

        // One waiting for a playlist its manager expands plays in the expanded playlist.
        play(playlist("other.Screen"), 1);
        // The same request object, now waiting for a playlist id that only the expansion below
        // produces.
        intent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", "expanded.Screen");
        command(intent);
        // The expansion works on the manager's current playlist, set here to the awaited id.
        Audio594811_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("expanded.Screen", "Audio594811/playlist_1").build());
        Intent expand = new Intent("com.evrerel.app.Audio594811.PlaylistManager.action.EXPAND", null, context,
                Audio594811_PlaylistManager.class);
        expand.putExtra("com.evrerel.app.PlaylistManager.extra.FILES_RES_ID", R.array.Audio594811_track_files);
        expand.putExtra("com.evrerel.app.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio594811_track_titles);
        expand.putExtra("com.evrerel.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio594811_track_descriptions);
        expand.putExtra("com.evrerel.app.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio594811_track_types);
        Robolectric.buildIntentService(Audio594811_PlaylistManager.class, expand).create().handleIntent();
        // Cleared so that no later playlist work finds this playlist still set.
        Audio594811_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("expanded.Screen", service.getPlaylist().id);
        // The waiting request's track is taken from the expanded track list, which gives the live
        // URL.
        assertEquals("http://127.0.0.1:8011/live", service.getCurrentItem().url);

        // A request the screens turned autoplay off for is dropped.
        play(playlist("other.Screen"), 1);
        intent.putExtra("com.evrerel.app.extra.PLAYLIST_ID", "late.Screen");
        command(intent);
        // Autoplay is turned off after the request and before its playlist arrives, so the
        // playlist's arrival plays nothing.
        service.setAutoPlay(false);
        AudioService.onPlaylistLoaded(playlist("late.Screen"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NEWS, service.getCurrentItem().url);
    }
}
